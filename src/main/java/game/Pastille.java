/*
 * One falling tile, stepped once per tick by Update through INIT, MOVE, an explode state and then
 * DEAD. It starts DEAD, where Update does nothing, and INIT uses _value and _speed as already set.
 * INIT places it just above the top in a column chosen by _value: 1, 4 and 7 go left, 2, 5 and 8
 * go middle, and anything else goes right.
 */
package game;

// Pastille
// n'anime que ses propres pastilles
public class Pastille    
  {
    
  int _posX, _posY;
  byte _column;  // 0, 1, 2 = column
  byte _state;   // 0 = INIT, 1 = MOVE, 2 = XPLODE1, 3 = XPLODE2, 4 = DEAD
  
  byte _value;
  int _cptXplode;
  
  GameScreen _game;
  
  byte _speed;

  final static int SIZE   = 17;
  final static int COLUMN_0 = 115;
  final static int COLUMN_1 = 137;
  final static int COLUMN_2 = 159;

  final static byte INIT      = 0;
  final static byte MOVE      = 1;
  final static byte XPLODE1 	  = 2;
  final static byte XPLODE2 	  = 3;
  final static byte DEAD     = 4;
  
  
  
  public Pastille(GameScreen game)
    {
    _game = game;
    _state = DEAD;
    }
  
  void Update()
    {
    switch(_state)
      {
    case INIT:
      _posY = -SIZE;      
      if (_value == 1 || _value == 4 || _value == 7)
        {
        _column = 0;
        _posX   = COLUMN_0;      
        }
      else if (_value == 2 || _value == 5 || _value == 8)
        {
        _column = 1;
        _posX   = COLUMN_1;      
        }
      else
        {
        _column = 2;
        _posX   = COLUMN_2;      
        }
		_state = MOVE;
      break;
    case MOVE:
      _posY += _speed;
      // reached the bottom without being hit: counts as a miss
      if (_posY >= 143)
        {
        // A miss raises the game's stumble flag, restarts its counter and counts the miss. XPLODE2
        // then lasts 7 updates before DEAD.
        _state = XPLODE2;
        _cptXplode = 0;
        _game._stumble = true;
        _game._cptStumble = 0;
        _game._nbMissed++;
        }
      break;
    case XPLODE1:
      _cptXplode++;
      if (_cptXplode > 5)
        _state = DEAD;
      break;
    case XPLODE2:
      _cptXplode++;
      if (_cptXplode > 6)
        _state = DEAD;
      break;
      }
    }
  }
