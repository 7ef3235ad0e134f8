package kr.co.zenvotro.mio.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import kr.co.zenvotro.mio.exception.ErrorCode;
import kr.co.zenvotro.mio.exception.MydataException;

import org.bouncycastle.asn1.ASN1Sequence;

/**
 * ASN1Utils class has some functions that related with asn1 sequence.
 */
public class ASN1Utils {

    /**
     * make asn1 sequence form byte array.
     *
     * @param target  byte array data.
     * @param targetName target name.
     * @return asn1 sequence form byte array.
     * @see    ASN1Sequence
     */
    protected static ASN1Sequence getSequenceFromByte(byte[] target, String targetName)
    {
        // Empty input never reaches the parser; it fails with PARAMETER_EMPTY_IN_FUNCTION and the
        // target name in the message.
        ASN1Sequence result = null;

        if(!VarUtils.isEmpty(target))
        {
            result = ASN1Sequence.getInstance(target);
        } else
        {
            throw new MydataException(targetName + " is empty. please check this variable.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);
        }

        return result;
    }

    /**
     * make asn1 sequence from file.
     *
     * @param file_path file path that to read.
     * @return asn1 sequence of the file.
     * @see ASN1Sequence
     */
    protected static ASN1Sequence getSequenceFromFile(String file_path)
    {
        ASN1Sequence asn1Sequence = null;
        File file = null;
        FileInputStream fileInputStream = null;
        byte[] buffer = null;
        try {
            file = new File(file_path);
            fileInputStream = new FileInputStream(file);
            // The buffer size comes from available(), so the file is read in one pass sized to
            // what the stream reports.
            buffer = new byte[fileInputStream.available()];
            // fill the buffer without overwriting bytes already read
            int offset = 0;
            int read;
            // Stops at end of stream or when the buffer is full; offset is advanced so a short
            // read never overwrites earlier bytes.
            while (offset < buffer.length && (read = fileInputStream.read(buffer, offset, buffer.length - offset)) != -1)
            {
                offset += read;
            }
        } catch (IOException e)
        {
            // Read failures, including a missing file, surface as the default error code 100.
            throw new MydataException(e.getMessage());
        } finally
        {
            // The stream is closed on every path; a failure while closing is ignored so it cannot
            // mask the read result.
            if (fileInputStream != null)
            {
                try {
                    fileInputStream.close();
                } catch (IOException ignored)
                {
                }
            }
        }

        try {
            // Parsing runs only after the stream is closed; bytes that are not a sequence fail the
            // cast or the parse.
            asn1Sequence = (ASN1Sequence) ASN1Sequence.fromByteArray(buffer);
        } catch (IOException e)
        {
            throw new MydataException("error in converting byte to asn.1 sequence. : " + e.getMessage(), ErrorCode.ERROR_IN_BYTE_TO_SEQUENCE);
        }

        return asn1Sequence;
    }
}
