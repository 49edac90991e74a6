package com.garvelin.android.utils;

import java.nio.charset.Charset;

/**
 * Base 32 codec over the 32 symbols in ENCODE_TABLE. Each instance keeps one buffer and one set of
 * counters, and encode and decode begin with reset(), so one instance serves one operation at a
 * time.
 */
public class Base32Codec {
    private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    // ENCODE_TABLE must be a direct lookup in strict ascending order
    // that contains the UTF-8 equivalent of the base 32 digits in
    // ascending order.
    private static final byte[] ENCODE_TABLE = {
        (byte) '0', (byte) '1', (byte) '2', (byte) '3',
        (byte) '4', (byte) '5', (byte) '6', (byte) '7',
        (byte) '8', (byte) '9', (byte) 'A', (byte) 'B',
        (byte) 'C', (byte) 'D', (byte) 'E', (byte) 'F',

        (byte) 'G', (byte) 'H', (byte) 'J', (byte) 'K',
        (byte) 'M', (byte) 'N', (byte) 'P', (byte) 'Q',
        (byte) 'R', (byte) 'S', (byte) 'T', (byte) 'V',
        (byte) 'W', (byte) 'X', (byte) 'Y', (byte) 'Z'

        // Notice how I(eye), L(ell), O(oh) and U(you) are omitted!
       };

    // Bits collected from the input that are not yet written out
    private long bitWork;

    /**
     * Output bytes, always written from index 0. Null until the first write, and drain() sets it
     * back to null.
     */
    protected byte[] buffer;
    protected int bufferPos;
    /**
     * Set by the EOF call, or by a '=' while decoding. Once set, further encode or decode calls
     * return at once until reset().
     */
    protected boolean eof;
    /**
     * Counts what bitWork holds since the last full block: symbols 0 to 7 when decoding, bytes 0
     * to 4 when encoding.
     */
    protected int modulus;

    /**
     * When true, a short final block is filled out to 8 characters with '='.
     */
    private final boolean usePaddingCharacter;

    // Number of encoded characters per 5-byte block
    private final int CHUNK_SIZE = 8;
    /**
     * Decode reserves CHUNK_MASK (7) bytes per symbol, which covers the 5 bytes a full block
     * writes.
     */
    private final int CHUNK_MASK = CHUNK_SIZE - 1;

    /**
     * Encodes without '=' padding.
     */
    public Base32Codec()
    {
        this(false);
    }

    public Base32Codec(boolean usePaddingCharacter)
    {
        this.usePaddingCharacter = usePaddingCharacter;
    }

    /**
     * <p> Returns the value of a single Base32 character.
     * </p>
     * @param octet -- Encoded bytes of base 32 character
     * @return value of base 32 character, or -1 if it is not in the alphabet
     */ 
    private static byte decodeOctet(byte octet)
    {
        byte decodeOctetValue;

        // Upper and lower case give the same value. O and o decode as 0, and I, i, L and l decode
        // as 1, though the encoder never writes them. '=' and every other byte give -1.
        switch(octet)
        {            
        case 0x30: // '0'
        case 0x4F: // 'O'
        case 0x6F: // 'o'
            decodeOctetValue = 0;
            break;

        case 0x31: // '1'
        case 0x49: // 'I'
        case 0x4C: // 'L'
        case 0x69: // 'i'
        case 0x6C: // 'l'
            decodeOctetValue = 1;
            break;

        case 0x32: // '2'
            decodeOctetValue = 2;
            break;
        case 0x33: // '3'
            decodeOctetValue = 3;
            break;
        case 0x34: // '4'
            decodeOctetValue = 4;
            break;
        case 0x35: // '5'
            decodeOctetValue = 5;
            break;
        case 0x36: // '6'
            decodeOctetValue = 6;
            break;
        case 0x37: // '7'
            decodeOctetValue = 7;
            break;
        case 0x38: // '8'
            decodeOctetValue = 8;
            break;
        case 0x39: // '9'
            decodeOctetValue = 9;
            break;
        case 0x41: // 'A'
        case 0x61: // 'a'
            decodeOctetValue = 10;
            break;
        case 0x42: // 'B'
        case 0x62: // 'b'
            decodeOctetValue = 11;
            break;
        case 0x43: // 'C'
        case 0x63: // 'c'
            decodeOctetValue = 12;
            break;
        case 0x44: // 'D'
        case 0x64: // 'd'
            decodeOctetValue = 13;
            break;
        case 0x45: // 'E'
        case 0x65: // 'e'
            decodeOctetValue = 14;
            break;
        case 0x46: // 'F'
        case 0x66: // 'f'
            decodeOctetValue = 15;
            break;
        case 0x47: // 'G'
        case 0x67: // 'g'
            decodeOctetValue = 16;
            break;
        case 0x48: // 'H'
        case 0x68: // 'h'
            decodeOctetValue = 17;
            break;

        case 0x4a: // 'J'
        case 0x6A: // 'j'
            decodeOctetValue = 18;
            break;

        case 0x4B: // 'K'
        case 0x6B: // 'k'
            decodeOctetValue = 19;
            break;
        case 0x4D: // 'M'
        case 0x6D: // 'm'
            decodeOctetValue = 20;
            break;
        case 0x4E: // 'N'
        case 0x6E: // 'n'
            decodeOctetValue = 21;
            break;
        case 0x50: // 'P'
        case 0x70: // 'p'
            decodeOctetValue = 22;
            break;
        case 0x51: // 'Q'
        case 0x71: // 'q'
            decodeOctetValue = 23;
            break;
        case 0x52: // 'R'
        case (byte) 0x72: // 'r'
            decodeOctetValue = 24;
            break;
        case 0x53: // 'S'
        case 0x73: // 's'
            decodeOctetValue = 25;
            break;
        case 0x54: // 'T'
        case 0x74: // 't'
            decodeOctetValue = 26;
            break;
        case 0x55: // 'U'
        case 0x75: // 'u'
            // U & V decode to the same value
        case 0x56: // 'V'
        case 0x76: // 'v'
            decodeOctetValue = 27;
            break;
        case 0x57: // 'W'
        case 0x77: // 'w'
            decodeOctetValue = 28;
            break;
        case 0x58: // 'X'
        case 0x78: // 'x'
            decodeOctetValue = 29;
            break;
        case 0x59: // 'Y'
        case 0x79: // 'y'
            decodeOctetValue = 30;
            break;
        case 0x5A: // 'Z'
        case (byte) 0x7A: // 'z'
            decodeOctetValue = 31;
            break;
        default:          
            decodeOctetValue = (byte) -1; 
            break;
        }
        return decodeOctetValue;
    }

    /**
     * isInAlphabet
     * @param octet  the encoded byte to check
     * @return         true if the parameter octet is a valid base 32 value
     */
    public static boolean isInAlphabet(byte octet)
    {
        // If a value is received for which an encoded value is not defined
        // a -1 is returned
        boolean valid;
        
        // '=' is outside the alphabet here. decode() checks for it before calling this.
        valid = ( decodeOctet( octet) != -1);
        
        
        return valid;
    }

    /**
     * Returns the amount of buffered data available for reading.
     *
     * @return The amount of buffered data available for reading.
     */
    int available() {
        // Writes always start at index 0, so bufferPos is the count of bytes written.
        return buffer != null ? this.bufferPos : 0;
    }

    /**
     * Grows the buffer array as needed.
     */
    private void growBuffer() {
        if (buffer == null) {
            this.buffer = new byte[8192];
            this.bufferPos = 0;
        }
        else
        {
            // A single doubling is enough: callers never ask for more than CHUNK_SIZE (8) spare
            // bytes, and the first buffer already holds 8192.
            byte[] b = new byte[this.buffer.length * 2];
            System.arraycopy(this.buffer, 0, b, 0, this.buffer.length);
            this.buffer = b;
        }
    }
    /**
     * <p>
     * Ensure that the buffer has room for <code>size</code> bytes
     * </p>
     * @param size Minimum spare space required
     */
    protected void ensureCapacity(int size) {
        if (this.buffer == null) {
            growBuffer();
        } else if (this.buffer.length < (this.bufferPos + size)){
            growBuffer();
        }    
    }

    /**
     * <p>
     * Extracts bytes from the buffer.
     * 
     * </p>
     * @param out -- Output octets array
     * @return The number of bytes copied, 0 if nothing was buffered,
     * or -1 if nothing was buffered and the end of the stream was reached
     */
    int drain(byte[] out)   
    {
        int bytesRead;

        // out must hold at least available() bytes. Draining drops the buffer, so a second drain
        // returns 0, or -1 once EOF was seen.
        if (this.buffer != null) {
            bytesRead = available();
            System.arraycopy(this.buffer, 0, out, 0, bytesRead);
            this.buffer = null;
        }
        else
        {
            bytesRead = eof ? -1 : 0; 
        }

        return (bytesRead);
    }

    /**
     * 
     * <p> Resets this context so that it can be reused. </p>
     */
    private void reset()
    {
		
        // bitWork is not cleared. The shifts and masks in encode and decode read only the bits of
        // the current block, so bits left from earlier input never reach the output.
        this.buffer = null;
        this.bufferPos = 0;
        this.modulus = 0;
        this.eof = false;
    }

    /**
     * Converts a byte[] array into a UTF8 string containing
     * Base32 characters.
     * @param pArray - array of bytes to convert to a Base32 UTF8 string.
     * @return A UTF8 String from the specified array
     */
    public String encodeToString(byte[] pArray) 
    {
        // Encoded output is plain ASCII, so reading it as UTF-8 gives the same characters.
        return new String(encode(pArray),UTF8_CHARSET);
    }

    /**
     * <p> Decodes a byte[] containing characters in the Base32 alphabet.
     * </p>
     * @param pArray -- The encoded bytes
     * @return The decoded data as a UTF8 string
     */
    public String decodeToString(byte[] pArray) {
        // Decoded bytes that are not valid UTF-8 come out as replacement characters.
        return new String(decode(pArray), UTF8_CHARSET);
    }
    /**
     * <p> Decodes a byte[] containing characters in the Base32 alphabet.
     * </p>
     * @param pArray -- The encoded bytes
     * @return The decoded bytes, or pArray itself if it is null or empty
     */
    public byte[] decode(byte[] pArray) 
    {
        reset();
        if (pArray == null || pArray.length == 0) 
        {           
            return pArray;
        }

        // The second call, with -1, flushes a trailing partial block. Without it, the last 1 to 4
        // decoded bytes would be lost.
        decode(pArray, 0, pArray.length);
        decode(pArray, 0, -1); // Notify decoder of EOF.
        // bufferPos is exactly the number of decoded bytes, so the result has no spare room.
        byte[] result = new byte[bufferPos];
        drain(result);
        return result;
    }

    /**
     * <p> Encodes a byte[] containing binary data, into a byte[] containing
     * characters in the Base32 alphabet.
     * </p>
     *
     * @param pArray binary data to encode
     * @return The encoded bytes, or pArray itself if it is null or empty
     */
    public byte[] encode(byte[] pArray) 
    {
        reset();
        if (pArray == null || pArray.length == 0) 
        {            
            return pArray;
        }

        encode(pArray, 0, pArray.length);
        // Without this call, 1 to 4 trailing input bytes that do not fill a 5-byte block would
        // never be encoded.
        encode(pArray, 0, -1); // Notify encoder of EOF.

        byte[] buf = new byte[bufferPos];
        drain(buf);
        return buf;
    }
    /**
     * <p>
     * Decodes Base32 data. Every 8 characters give 5 bytes; when the
     * end of the stream is reached, the remaining characters are
     * turned into as many whole bytes as they hold.
     * </p>
     *
     * <p>
     * Must be called at least twice: once with the data to decode, and once
     * with inAvail set to "-1" to alert the decoder that EOF has been reached.
     * Characters outside the alphabet are ignored; a '=' ends the input.
     * </p>
     *
     * @param in      byte[] array with Base32 characters
     * @param inPos   Position in the array to start reading Base32 characters from.
     * @param inAvail Amount of bytes available from input for decoding.
     */
    void decode(byte[] in, int inPos, int inAvail) 
    {
        byte bitWorkingArrayValue;
        
        // After a '=' or an EOF call, input is ignored until reset().
        if (this.eof) 
        {
            return;
        }

        // With -1 the loop below reads nothing, and control goes straight to the final flush.
        if ( inAvail < 0 ) 
        {
			
            this.eof = true;
        }

        for (int iCounter = 0; iCounter < inAvail; iCounter++)
        {
            bitWorkingArrayValue = in[inPos++];

            // '=' ends the input. The rest of this call and all later calls are skipped, and the
            // partial block is still flushed below.
            if (bitWorkingArrayValue == '=') 
            {
				
                // We're done.
                this.eof = true;
                break;
            } 
            else 
            {
                ensureCapacity(CHUNK_MASK);

                // Bytes outside the alphabet, such as '-' or spaces, are skipped and do not
                // advance modulus.
                if (isInAlphabet(bitWorkingArrayValue)) 
                {
                    int valMask = 0xFFff;
                    int result;
                    result = decodeOctet(bitWorkingArrayValue);
                    modulus = (modulus + 1) % CHUNK_SIZE;
                    // Each symbol adds 5 bits. After 8 symbols, the low 40 bits of bitWork hold
                    // one block, which is written out high byte first.
                    bitWork = (bitWork << 5) +  result;
                    if (modulus == 0) {
                        buffer[bufferPos++] = (byte)((bitWork >> 32) & valMask);
                        buffer[bufferPos++] = (byte)((bitWork >> 24) & valMask);
                        buffer[bufferPos++] = (byte)((bitWork >> 16) & valMask);
                        buffer[bufferPos++] = (byte)((bitWork >> 8) & valMask);
                        buffer[bufferPos++] = (byte)((bitWork) & valMask);
                    }
                }
            }
        }

        // At EOF, write out the whole bytes held by the characters
        // of the last incomplete block.
        if( ! this.eof || eof == false || this.modulus < 2 )
        {
            // Nothing is flushed before EOF. A single leftover symbol holds only 5 bits, fewer
            // than a byte, so it is dropped.
            return;
        }
        else
        {

            ensureCapacity(CHUNK_MASK);

            int pointOfCodePointBase32Padding = 
                    ( (this.eof ) ? this.modulus : 0 );

            // The bits past the last whole byte are the encoder's zero fill and are shifted off.
            // Example: "CR" is 12 and 24, so bitWork = 12*32+24 = 408, and 408 >> 2 = 102 = 0x66.
            switch ( pointOfCodePointBase32Padding ) 
            {
            case 7:
                // 35 bits: drop 3, 4 bytes
                bitWork >>= 3;
                buffer[bufferPos++] = (byte) ((bitWork >> 24) & 0xFF);
                buffer[bufferPos++] = (byte) ((bitWork >> 16) & 0xFF);
                buffer[bufferPos++] = (byte) ((bitWork >> 8) & 0xFF);
                buffer[bufferPos++] = (byte) ((bitWork) & 0xFF);
                break;
            case 6: 
                // 30 bits: drop 6, 3 bytes
                bitWork >>= 6;
                buffer[bufferPos++] = (byte) ((bitWork >> 16) & 0xFF);
                buffer[bufferPos++] = (byte) ((bitWork >> 8) & 0xFF);
                buffer[bufferPos++] = (byte) ((bitWork) & 0xFF);
                break;
            case 5: 
                // 25 bits: drop 1, 3 bytes
                bitWork >>= 1;
                buffer[bufferPos++] = (byte) ((bitWork >> 16) & 0xFF);
                buffer[bufferPos++] = (byte) ((bitWork >> 8) & 0xFF);
                buffer[bufferPos++] = (byte) ((bitWork) & 0xFF);
                break; 
            case 4: 
                // 20 bits: drop 4, 2 bytes
                bitWork >>= 4;
                buffer[bufferPos++] = (byte) ((bitWork >> 8) & 0xFF);
                buffer[bufferPos++] = (byte) ((bitWork) & 0xFF);
                break;
            case 3:
                // 15 bits: drop 7, 1 byte
                buffer[bufferPos++] = (byte) ((bitWork >> 7) & 0xFF);
                break;   
            case 2:
                // 10 bits: drop 2, 1 byte
                buffer[bufferPos++] = (byte) ((bitWork >> 2) & 0xFF);
                break;   
            }
        }
    }

    /**
     * <p>
     * Encodes binary data into Base32 characters. Every 5 bytes give
     * 8 characters; at EOF the remaining bytes are flushed, padded with
     * '=' if padding is enabled.
     * </p>
     *
     * <p>
     * Must be called at least twice: once with the data to encode, and once
     * with inAvail set to "-1" to alert encoder that EOF has been reached,
     * so flush last remaining bytes (if not multiple of 5).
     * </p>
     *
     * @param in      byte[] array of binary data to base32 encode.
     * @param inPos   Position to start reading data from.
     * @param inAvail Amount of bytes available from input for encoding.
     */
    void encode(
            byte[] in,
            int inPos, 
            int inAvail) 
    {           
        // Once EOF has been flushed, further calls do nothing until reset().
        if (eof) 
        {
            return;
        }

        // this.eof means end of stream has been reached so flush last buffered bits.
        if (inAvail < 0) 
        {
            this.eof = true; 

            // Input that ended on a 5-byte boundary has nothing left to flush.
            if (0 == modulus )
            {
                return;
            }

            // A final block writes at most 8 bytes, padding included.
            ensureCapacity(CHUNK_SIZE);
            
            int before = bufferPos;
            
            int valMask = 0x1f;
            // modulus is the number of leftover bytes. Their bits sit at the bottom of bitWork and
            // are zero-filled on the right to a whole symbol. Example, one byte 0x66: 0x66 >> 3 =
            // 12 ('C') and (0x66 << 2) & 31 = 24 ('R'), giving "CR", or "CR======" with padding.
            switch (modulus) 
            {
            case 1: // 1 byte
                buffer[bufferPos++] = 
                        ENCODE_TABLE[(int) (bitWork >> 3) & valMask];
                buffer[bufferPos++] = 
                        ENCODE_TABLE[(int) (bitWork <<2) & valMask];
                if ( usePaddingCharacter )
                {
                    buffer[bufferPos++] = (byte) '=';
                    buffer[bufferPos++] = (byte) '=';
                    buffer[bufferPos++] = (byte) '=';
                    buffer[bufferPos++] = (byte) '=';
                    buffer[bufferPos++] = (byte) '=';
                    buffer[bufferPos++] = (byte) '=';
                }
                break;
            case 2: // 2 bytes
                buffer[bufferPos++] =
                        ENCODE_TABLE[(int) (bitWork >> 11) & valMask];
                buffer[bufferPos++] =
                        ENCODE_TABLE[(int) (bitWork >> 6) & valMask];
                buffer[bufferPos++] = 
                        ENCODE_TABLE[(int) (bitWork >> 1) & valMask];
                buffer[bufferPos++] = 
                        ENCODE_TABLE[(int) (bitWork << 4) & valMask];
                if ( usePaddingCharacter ) 
                {
                    buffer[bufferPos++] = (byte) '=';
                    buffer[bufferPos++] = (byte) '=';
                    buffer[bufferPos++] = (byte) '=';
                    buffer[bufferPos++] = (byte) '=';
                }
                break;   
            case 3: // 3 bytes
                buffer[bufferPos++] = 
                        ENCODE_TABLE[(int) ( bitWork >> 19) & valMask];
                buffer[bufferPos++] =
                        ENCODE_TABLE[(int) ( bitWork >> 14) & valMask];
                buffer[bufferPos++] = 
                        ENCODE_TABLE[(int) (bitWork >> 9) & valMask];
                buffer[bufferPos++] = 
                        ENCODE_TABLE[(int) (bitWork >> 4) & valMask];
                buffer[bufferPos++] = 
                        ENCODE_TABLE[(int) (bitWork << 1) & valMask];
                if ( usePaddingCharacter ) 
                {
                    buffer[bufferPos++] = (byte) '=';
                    buffer[bufferPos++] = (byte) '=';
                    buffer[bufferPos++] = (byte) '=';
                }
                break;   
            case 4: // 4 bytes
                buffer[bufferPos++] =
                        ENCODE_TABLE[(int) (bitWork >> 27) & valMask];
                buffer[bufferPos++] = 
                        ENCODE_TABLE[(int)(bitWork >> 22) & valMask];
                buffer[bufferPos++] =
                        ENCODE_TABLE[(int)(bitWork >> 17) & valMask];
                buffer[bufferPos++] =
                        ENCODE_TABLE[(int)(bitWork >> 12) & valMask];
                buffer[bufferPos++] = 
                        ENCODE_TABLE[(int)(bitWork >> 7) & valMask];
                buffer[bufferPos++] = 
                        ENCODE_TABLE[(int)(bitWork >> 2) & valMask];
                buffer[bufferPos++] = 
                        ENCODE_TABLE[(int)(bitWork << 3) & valMask];
                if ( usePaddingCharacter )
                {
                    buffer[bufferPos++] = (byte) '=';
                }             
                break;   
            }
        }	
        else
        {
            for (int i = 0; i < inAvail; i++)
            {
                // Reserving 8 per byte covers the 8 characters written when a block completes.
                ensureCapacity(CHUNK_SIZE);
                // Counts bytes 1 to 4 and wraps to 0 when a block of 5 is complete.
                modulus = (modulus + 1) % 5;               

                int bitWorkingArrayValue = in[inPos++]; 
					
                // Treat the byte as unsigned (0 -- 255)
                if (bitWorkingArrayValue < 0 )
                { 
                    bitWorkingArrayValue += 256; 
                }

                // bitWork is a long, so a block's 40 bits fit. Older bits shift above them and are
                // never read.
                bitWork = 
						
                        (bitWork << 8) + bitWorkingArrayValue;
                // A full 5-byte block becomes 8 characters
                if ( 0 == modulus )
                {
                    int valMask  = 0x001f;

                    // Eight 5-bit groups, highest first: shifts 35 down to 0 in steps of 5 cover
                    // bits 39 to 0.
                    buffer[bufferPos++] = 
                            ENCODE_TABLE[(int)(bitWork >> 35) & valMask];
                    buffer[bufferPos++] =
                            ENCODE_TABLE[(int)(bitWork >> 30) & valMask];
                    buffer[bufferPos++] =
                            ENCODE_TABLE[(int)(bitWork >> 25) & valMask];
                    buffer[bufferPos++] =
                            ENCODE_TABLE[(int)(bitWork >> 20) & valMask];
                    buffer[bufferPos++] =
                            ENCODE_TABLE[(int)(bitWork >> 15) & valMask];
                    buffer[bufferPos++] =
                            ENCODE_TABLE[(int)(bitWork >> 10) & valMask]; 
                    buffer[bufferPos++] =
                            ENCODE_TABLE[(int)(bitWork >> 5) & valMask];
                    buffer[bufferPos++] = 
                            ENCODE_TABLE[(int) bitWork & valMask];	                      
                }
            }
        } // end else for !eof                     
    }  // end method encode
}
