package com.fentalix.http;

/**
 * Performs Base64 encoding.
 */
class Base64Encoder extends BaseCoder {

    /**
     * Lookup table for standard output.
     * The alphabet is selected by the "flags" argument.
     */
    private static final byte[] STANDARD_ALPHABET = {
            'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T',
            'U', 'V', 'W', 'X', 'Y', 'Z', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n',
            'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z', '0', '1', '2', '3', '4', '5', '6',
            '7', '8', '9', '+', '/'
    };

    /**
     * Lookup table for URL- and filename-safe output.
     */
    private static final byte[] URL_SAFE_ALPHABET = new byte[]{
            'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T',
            'U', 'V', 'W', 'X', 'Y', 'Z', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n',
            'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z', '0', '1', '2', '3', '4', '5', '6',
            '7', '8', '9', '-', '_'
    };

    /**
     * Number of 4-byte output groups on each line of coded output (76 characters).
     */
    static final int LINE_GROUPS = 19;
    /**
     * Whether "=" padding is written after a partial final group.
     */
    final boolean padding;
    /**
     * Whether a line break is written after every 76 output characters and at the end of the output.
     */
    final boolean lineBreaks;
    /**
     * Whether the line breaks start with a CR character.
     */
    final boolean carriageReturn;
    /**
     * The symbol table for encoding.
     */
    private final byte[] alphabet;
    /**
     * Input bytes left over from a previous call that have not yet been encoded.
     */
    private final byte[] tail;
    /**
     * Number of bytes held in tail.
     */
    int tailLength;
    /**
     * Groups left before the next line break. It is -1 when breaks are off, so counting down never
     * reaches zero.
     */
    private int groupsUntilBreak;

    /**
     * @param flags  Option bits: 1 no padding, 2 no line breaks, 4 CR before LF, 8 URL-safe alphabet.
     * @param buffer The output buffer to write into.
     */
    Base64Encoder(int flags, byte[] buffer) {
        // process() writes from index 0 on every call and never grows the buffer, so the buffer
        // must hold one call's whole output.
        this.outputBuffer = buffer;
        this.padding = (flags & 1) == 0;
        this.lineBreaks = (flags & 2) == 0;
        this.carriageReturn = (flags & 4) != 0;
        this.alphabet = ((flags & 8) == 0) ? STANDARD_ALPHABET : URL_SAFE_ALPHABET;
        this.tail = new byte[2];
        this.tailLength = 0;
        this.groupsUntilBreak = lineBreaks ? LINE_GROUPS : -1;
    }

    /**
     * Returns an upper bound on the output size for the given input length.
     *
     * @param inputLength The number of bytes that will be input.
     * @return The maximum output size needed for that amount of input.
     */
    @Override
    int getMaxOutputSize(int inputLength) {
        // Example: 30 input bytes give 30 * 8 / 5 + 10 = 58.
        return (inputLength * 8) / 5 + 10; 
    }

    /** {@inheritDoc} */
    @Override
    boolean process(byte[] input, int offset, int len, boolean finish) {
        // Callers must take outputLength bytes from the buffer before the next call overwrites it.
        byte[] alphabet = this.alphabet;
        byte[] output = this.outputBuffer;
        int op = 0;
        int groupsUntilBreak = this.groupsUntilBreak;
        int nextEnd = offset + len;
        int outputEnd = -1;
        int anchor = offset;
        // Up to 2 bytes left from the previous call are completed with the first input bytes, so
        // groups stay 3-byte aligned across calls. If the input is too short to complete the
        // group, nothing merges here.
        switch (this.tailLength) {
            case 0:  // Nothing left over from the previous call
                anchor = offset;
                break;
            case 1: // One byte left over
                if (offset + 2 <= nextEnd) {
                    // Merge to get 3 bytes: tail[0], input[offset], input[offset + 1]
                    outputEnd = ((this.tail[0] & 0xff) << 16)
                            | ((input[offset] & 0xff) << 8)
                            | ((input[offset + 1] & 0xff));
                    this.tailLength = 0;
                    anchor = offset+2;
                }
                break;
            case 2: // Two bytes left over
                if (offset + 1 <= nextEnd) {
                    // Merge to get 3 bytes: tail[0], tail[1], input[offset]
                    outputEnd = ((this.tail[0] & 0xff) << 16)
                            | ((this.tail[1] & 0xff) << 8)
                            | ((input[offset] & 0xff));
                    this.tailLength = 0;
                    anchor = offset + 1;
                }
                break;
        }
        // The merged group, if any, fills output positions 0 to 3.
        if (outputEnd!=-1) {
            output[0]=alphabet[outputEnd >> 18 & 0x3f];
            output[1]=alphabet[outputEnd >> 12 & 0x3f];
            output[2]=alphabet[outputEnd >> 6 & 0x3f];
            op=4;
            output[3]=alphabet[outputEnd & 0x3f];
            if (--groupsUntilBreak==0) {
                if (carriageReturn) {
                    output[op++]=(byte)'\r';
                }
                output[op++]=(byte)'\n';
                groupsUntilBreak=19;
            }
        }
        // In Base64, every 3 bytes to be transformed into 4 bytes
        // Each iteration is processed in 3 bytes per iteration
        while (anchor + 3 <= nextEnd) {
            // input[anchor], input[anchor + 1], input[anchor + 2]
            outputEnd=((input[anchor]&0xff)<<16)
                    |((input[anchor+1]&0xff)<<8)
                    |((input[anchor+2]&0xff));
            // Example: bytes 0x4D 0x61 0x6E form 0x4D616E, whose 6-bit indexes 19, 22, 5, 46 give
            // "TWFu".
            output[op]=alphabet[(outputEnd>>18)&0x3f];
            output[op+1]=alphabet[(outputEnd>>12)&0x3f];
            output[op+2]=alphabet[(outputEnd>>6)&0x3f];
            output[op+3]=alphabet[outputEnd&0x3f];
            anchor+=3;
            op+=4;
            // Line break after a full line of groups
            if (--groupsUntilBreak==0) {
                if (carriageReturn) {
                    output[op++]=(byte)'\r';
                }
                output[op++]=(byte)'\n';
                groupsUntilBreak=19;
            }
        }
        // On finish, the 0 to 2 bytes still left (tail plus unread input) become a final partial
        // group. If none are left, a trailing break is added unless nothing was written or a break
        // was just written (counter back at 19).
        if (finish) {
            // The remainder counts the tail too: anchor - tailLength == nextEnd - 1 means exactly
            // one byte is left in total.
            if (anchor-this.tailLength==nextEnd-1) {  //Remaining one byte
                byte last=0;
                int past=0;
                // Take the byte from the tail if one was left over, else from this input
                if (this.tailLength>0) {
                    last=tail[past++];
                } else {
                    last=input[anchor];
                    anchor++;
                }
                // Process 1 byte of input (2 bytes of output)
                outputEnd=((last&0xff)<<4);
                this.tailLength-=past;
                output[op++]=alphabet[(outputEnd>>6)&0x3f];
                output[op++]=alphabet[(outputEnd)&0x3f];
                if (padding) {
                    output[op++]=(byte)'=';
                    output[op++]=(byte)'=';
                }
                // A final partial group always ends with a line break when breaks are on.
                if (lineBreaks) {
                    if (carriageReturn) {
                        output[op++]=(byte)'\r';
                    }
                    output[op++]=(byte)'\n';
                }
            } else if (anchor-this.tailLength==nextEnd-2) { // Remaining 2 bytes
                byte last=0;
                int past=0;
                if (this.tailLength>0) {
                    last=tail[past++];
                } else {
                    last=input[anchor];
                    anchor++;
                }
                byte last2=0;
                if (this.tailLength>past) {
                    last2=tail[past++];
                } else {
                    last2=input[anchor];
                    anchor++;
                }
                // Process 2 bytes of input (3 bytes of output)
                outputEnd= ((last & 0xff)<<10)
                        | ((last2 & 0xff)<< 2);
                this.tailLength-= past;
                output[op++]=alphabet[(outputEnd >>12) & 0x3f];
                output[op++]=alphabet[(outputEnd >>6)  & 0x3f];
                output[op++]=alphabet[(outputEnd)& 0x3f];
                if (padding) {
                    output[op++]=(byte)'=';
                }
                if (lineBreaks) {
                    if (carriageReturn) {
                        output[op++]=(byte)'\r';
                    }
                    output[op++]=(byte)'\n';
                }
            } else if (lineBreaks&&op>0&&groupsUntilBreak!=19) {
                if (carriageReturn) {
                    output[op++]=(byte)'\r';
                }
                output[op++]=(byte)'\n';
            }
            assert this.tailLength==0;
            assert anchor==nextEnd;
        } else {
            // Keep the bytes that do not fill a group for the next call
            if (anchor==nextEnd-1) {
                // On a non-final call, up to 2 bytes that do not fill a group are kept and encoded
                // at the start of the next call.
                tail[this.tailLength++]=input[anchor];
            } else if (anchor==nextEnd-2) {
                tail[this.tailLength++]=input[anchor];
                tail[this.tailLength++]=input[anchor+1];
            }
        }
        // outputLength covers only this call's output. The return value is always true.
        this.outputLength=op;
        this.groupsUntilBreak=groupsUntilBreak;
        return true;
    }
}
