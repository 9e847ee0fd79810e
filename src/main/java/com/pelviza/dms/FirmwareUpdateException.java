package com.pelviza.dms;

/**
 * A failed firmware update; the error code tells callers which failure it was (0 when unset).
 */
public class FirmwareUpdateException extends Exception {
  /**
   * No constructor sets it, so it stays 0 until setErrorCode is called.
   */
  private int errorCode;

  public FirmwareUpdateException(String message) {
    super(message);
  }

  public void setErrorCode(int errorCode) {
    this.errorCode = errorCode;
  }

  public boolean isErrorCode(int errorCode) {
    return this.errorCode == errorCode;
  }
}
