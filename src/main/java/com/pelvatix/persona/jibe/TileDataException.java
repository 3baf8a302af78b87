/*
 * Checked exception for persona data failures. Its int code is set only by the two-argument
 * constructor and is otherwise 0.
 */
package com.pelvatix.persona.jibe;

public class TileDataException extends Exception {
	
	private static final long serialVersionUID = 6505795885563004464L;

public int code;

public TileDataException(String msg) {
    super(msg);
  }

  public TileDataException(Exception ex) {
    super(ex);
  }

  public TileDataException(int code, String msg){
    super(msg);
    this.code = code;
  }
}
