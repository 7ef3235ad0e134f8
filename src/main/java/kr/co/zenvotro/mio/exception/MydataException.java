/*
 * Runtime exception carrying an integer error code; the one-argument constructor assigns 100,
 * which no ErrorCode constant defines.
 */
package kr.co.zenvotro.mio.exception;

public class MydataException extends RuntimeException{

    private final int ERR_CODE;

    public MydataException(String msg)
    {
        super(msg);
        this.ERR_CODE = 100;
    }

    public MydataException(String msg, int err_code)
    {
        super(msg);
        this.ERR_CODE = err_code;
    }

    public int getErrCode()
    {
        return ERR_CODE;
    }
}
