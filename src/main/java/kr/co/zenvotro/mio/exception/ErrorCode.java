package kr.co.zenvotro.mio.exception;

/**
 * Codes travel in MydataException.getErrCode(); ClientUtils.get_certSerialNumber_from_cms also
 * returns PARAMETER_EMPTY_IN_FUNCTION as a serial number value.
 */
public class ErrorCode {

    /** function parameter should not be empty */
    public static final int PARAMETER_EMPTY_IN_FUNCTION = 101;

    /** error in transforming byte array to asn.1 sequence */
    public static final int ERROR_IN_BYTE_TO_SEQUENCE = 102;

    /**
     * empty value returned from function
     */
    public static final int EMPTY_RETURN_VALUE_FROM_FUNCTION = 103;

    /**
     * empty value in .properties file.
     */
    public static final int EMPTY_VALUE_IN_PROPERTIES = 104;

    /**
     * invalid data structure.
     */
    public static final int INVALID_STRUCTURE = 105;

    /**
     * Value is invalid
     */
    public static final int NOT_INVALID_VALUE = 106;
}
