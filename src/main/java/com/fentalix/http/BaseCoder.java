package com.fentalix.http;

/**
 * Common state and operations of an incremental coder that writes into an output buffer.
 */
abstract class BaseCoder {

    /**
     * The output buffer.
     */
    byte[] outputBuffer;

    /**
     * The output size after a process operation, sometimes not the same
     * as outputBuffer.length.
     */
    int outputLength;

    /**
     * Processes more input together with data left over from previous
     * invocations of this method.
     *
     * @param input The input data.
     * @param offset The input offset.
     * @param len The input length.
     * @param finish Whether or not this is the end of the input.
     * @return Whether or not this may be called again with more input.
     */
    abstract boolean process(byte[] input, int offset, int len, boolean finish);

    /**
     * Calculates the maximum output size needed for output of the given
     * input size.
     *
     * @param inputLength The number of bytes that will be input.
     * @return The maximum output size needed for that amount of input.
     */
    abstract int getMaxOutputSize(int inputLength);
}
