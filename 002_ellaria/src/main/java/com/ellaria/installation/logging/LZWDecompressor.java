/*
 * Decodes a stream of 12-bit LZW codes from the input into bytes on the output, using the same
 * format that LZWOutputStream writes. Codes 0-255 stand for single bytes, and each later code is
 * built as the previous code's string plus the first byte of the next decoded string. process()
 * consumes the whole input and closes both streams.
 */
package com.ellaria.installation.logging;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class LZWDecompressor {
    // # bits in a code
    private static final int BITS = 12;
    /**
     * 4095 masks one 12-bit code; 4094 is the last code that may be assigned.
     */
    private static final int MAX_VALUE = (1 << BITS) - 1;
    // last possible code
    private static final int MAX_CODE = MAX_VALUE - 1;
    // # entries in hash table
    private static final int TABLE_SIZE = 5021;
    private static final int EOF = -1;

    private BufferedInputStream _input = null;
    private BufferedOutputStream _output = null;

    /**
     * Pending input bits are kept left-aligned at the top of the int, with the count of valid
     * bits.
     */
    private int _input_bit_count = 0;
    private int _input_bit_buffer = 0;

    /**
     * Indexed directly by code, unlike the encoder's hash table. _temp is scratch space that
     * strings are written into from the end.
     */
    private short[] _prefix_code = new short[TABLE_SIZE];
    private short[] _append_character = new short[TABLE_SIZE];
    private byte[] _temp = new byte[TABLE_SIZE];

    LZWDecompressor(InputStream input, OutputStream output) {
        _input = new BufferedInputStream(input);
        _output = new BufferedOutputStream(output);
    }

    /**
     * Adds bytes just below the pending bits until at least 12 are held, then takes the top 12.
     * Example: bytes 0x12, 0x34 give buffer 0x12340000, code 0x123 and 4 leftover bits. It returns
     * EOF if the input ends before 12 bits, so padding bits are dropped.
     */
    public int read_next_code() throws Exception {
        int next_code;

        while (_input_bit_count < BITS) {
            if ((next_code = _input.read()) == EOF)
                return EOF;

            _input_bit_buffer |= (next_code << (24 - _input_bit_count));
            _input_bit_count += 8;
        }

        next_code = ((_input_bit_buffer >> (32 - BITS)) & MAX_VALUE);
        _input_bit_count -= BITS;
        _input_bit_buffer <<= BITS;
        return next_code;
    }    // READ_NEXT_CODE

    public void process() throws Exception {
        short character = 0;
        short old_code = 0;
        short new_code = 0;
        short next_code = 0;

        // Codes below 256 are literals, so the first table entry is 256.
        next_code = 256;
        for (int i = 0; i < TABLE_SIZE; i++)
            _prefix_code[i] = -1;

//   First read a code and output its translation
        old_code = (short) read_next_code();
        _output.write(old_code);
        character = old_code;
        int c;
        while ((c = read_next_code()) != EOF) {
            new_code = (short) (c & 0xFFFF);

            int start;
            // A code that is not yet in the table can only be the one about to be added. Its
            // string is the previous string plus that string's first byte, which is placed in the
            // last slot.
            if (new_code >= next_code) {
                start = expand_code(old_code, _temp, TABLE_SIZE - 1);
                _temp[TABLE_SIZE - 1] = (byte) character;
            }
            else
                start = expand_code(new_code, _temp, TABLE_SIZE);

            _output.write(_temp, start, TABLE_SIZE - start);

            character = (short) _temp[start];
            // At 4094 the table is full; later codes are still decoded but add no entries, in step
            // with the encoder.
            if (next_code <= MAX_CODE) {
                _prefix_code[next_code] = old_code;
                _append_character[next_code] = character;
                next_code++;
            }
            old_code = new_code;
        }

        _output.close();
        _input.close();

    }

    /**
     * Follows the prefix chain from the last byte back to a literal, writing downward from index.
     * It returns the start offset, so the string occupies start..index-1.
     */
    private int expand_code(short code, byte[] table, int index) {
        while (code >= 256) {
            table[--index] = (byte) _append_character[code];
            code = _prefix_code[code];
        }

        table[--index] = (byte) code;
        return index;
    }    // EXPAND_CODE

}
