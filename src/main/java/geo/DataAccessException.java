package geo;

/**
 * This defines an exception that extends Exception.
 */

public class DataAccessException extends Exception {
  /** Exception pertaining to data access */
  private Exception exception;

  /**
   * parameterized constructor to take in a string
   * 
   * @param s a String
   */
  public DataAccessException(String s) {
    super(s);
  }

  /**
   * parameterized constructor to take in an Exception
   * 
   * @param exception a Exception
   */
  public DataAccessException(Exception exception) {
    super(exception);
    // Kept so printStackTrace() shows the wrapped exception's own trace rather than this
    // wrapper's.
    this.exception = exception;
  }

  /** prints the stack trace */
  @Override
  public void printStackTrace() {
    if (exception != null) {
      exception.printStackTrace();
    } else {
      super.printStackTrace();
    }
  }
}
