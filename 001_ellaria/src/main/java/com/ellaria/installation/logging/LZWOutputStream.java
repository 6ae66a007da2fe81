/*
 * Compresses written bytes with LZW and passes them to the wrapped stream as packed 12-bit codes.
 * Each byte goes through write(int), which looks up the current string plus the new byte in a
 * hashed dictionary held in three parallel arrays. On a miss it records the pair if codes remain,
 * emits the old string's code through output_code, and restarts from the byte. The bit packer
 * keeps leftover bits between calls, so close must run to emit the last code and any partial byte.
 */
package com.ellaria.installation.logging;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 *  LZW compression of an OutputStream
 */
public class LZWOutputStream extends FilterOutputStream {
	private final static int BITS = 12;
	private final static int HASHING_SHIFT = 4 ;
	private final static int MAX_VALUE= (1<< BITS)-1;
	/**
	 * Highest code ever assigned (4094); once reached, the dictionary stops growing but output
	 * continues.
	 */
	private final static int MAX_CODE= MAX_VALUE-1;
	/**
	 * More slots than possible codes, so probing always reaches a match or an empty slot.
	 */
	private final static int TABLE_SIZE= 5021;
	
	private int _output_bit_count=0;
	
	private int _output_bit_buffer=0;
	/**
	 * Slots in these three arrays describe one entry together; -1 in _code_value marks an empty
	 * slot.
	 */
	private short _code_value[];
     private short _prefix_code[];
     private short _append_character[];
     
     private boolean _first=true;
     /**
      * Codes 0-255 stand for single bytes without table entries, so new codes start at 256.
      */
     private short _next_code = 256;
     
   private short _string_code = 0;

     

     public LZWOutputStream (OutputStream out)
     {
           super(out);
           
           _code_value= new short[TABLE_SIZE];
           _prefix_code= new short[TABLE_SIZE];
           _append_character= new short[TABLE_SIZE];
           for (int i=0;i<TABLE_SIZE;i++){
                _code_value[i]=-1;
           }
           
     }


     public void write(byte[] b) throws IOException{
           write(b, 0, b.length);
     }

     public void write(byte[] b, int off, int len) throws IOException{
           if(off<0 || len<0 || b.length-(len+off) <0 || off+len<0) throw new IndexOutOfBoundsException();
           for(int i=0;i<len;i++) write(b[off+i]);      
     }

     /**
      * Bits still held in the packer are not written here; only close emits them.
      */
     public void flush() throws IOException{
           out.flush();
     }

     public void close() throws IOException{
           // An IOException while emitting the tail is swallowed, so the wrapped stream still gets
           // closed.
           try{ 
                output_code( _string_code );
                if (_output_bit_count >0 ){
                    out.write((_output_bit_buffer >> 24) & 0xff );
                }
                flush();
           } catch (IOException ioe){
           }
           out.close();
     }
           
           
   public void write (int b) throws IOException {
      if (_first){
        //first call
        _string_code = (short)(b & 0xff) ;
        _first=false;
        return;
      }      
      short character = (short)(b & 0xff) ;
      short index = find_match( _string_code, character );
      
      if ( _code_value[index] != -1 )
         _string_code = _code_value[index];
      else
      {
         if ( _next_code <= MAX_CODE )
         {
            _code_value[index] = _next_code++;
            _prefix_code[index] = _string_code;
            _append_character[index] = character;
         }
         output_code(_string_code );
         _string_code = character;
      }

   }


   private short find_match( short hash_prefix, short hash_character)
   {
      int index = 0;
      int offset = 0;
      
      // Example: byte 65 after prefix 66 gives (65<<4)^66 = 1106, with probe step 5021-1106 =
      // 3915.
      index = (((int)hash_character) << HASHING_SHIFT) ^ hash_prefix;
      offset = ( index == 0 ) 
            ? 1 
            : TABLE_SIZE - index;
      while (true)
      {
         if ( _code_value[index] == -1 )
            return( (short)index );
         if ( (_prefix_code[index] == hash_prefix) 
            && (_append_character[index] == hash_character) )
            return( (short)index );
         index -= offset;
         if ( index < 0 )
            index += TABLE_SIZE;
      }

   }//find_match


   private void output_code(short code) throws IOException {
      // Codes fill the buffer from bit 31 down: the first code takes bits 31-20 and one byte is
      // written, leaving 4 bits for the next code to follow.
      _output_bit_buffer |= code << (32 - BITS - _output_bit_count);
      _output_bit_count += BITS;
      
      while ( _output_bit_count >= 8 )
      {
         int toWrite=(_output_bit_buffer >> 24) & 0xff;
         out.write(toWrite );
         
         _output_bit_buffer <<= 8;
         _output_bit_count -= 8;
      }
   }

}
