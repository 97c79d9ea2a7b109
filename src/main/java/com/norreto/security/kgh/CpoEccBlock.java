/*
 * Signs and verifies fixed-size byte blocks through native routines. sign takes exactly 24 data
 * bytes, hex-encodes them, adds a 24-character value from createRandomString and passes all three
 * strings to the native signToHex, then turns its hex answer back into bytes. verify takes a
 * 48-byte block and one public key and returns the bytes decoded from verifyToHex. Every error,
 * including the checked Exceptions from the length checks, leaves undeclared through sneakyThrow.
 */
package com.norreto.security.kgh;

import com.norreto.security.ecc.CpoEcc;
import com.norreto.security.ecc.DataUtils;
import com.norreto.security.ecc.EccCryptor;

/**
 * <p><strong><em>CpoEccBlock</em></strong> single 24-byte block sign and verify interface</p>
 *
 */
public class CpoEccBlock extends CpoEcc implements EccCryptor {    
    
    /**
     * Adding a second signature is not offered for single blocks, so any call throws
     * UnsupportedOperationException.
     */
    @Override
    public byte[] addSign(byte[] data, String privateKey) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public byte[] sign(byte[] data, String privateKey) {
        try {
            // Only exactly 24 bytes are accepted; null, 23 or 25 bytes fail here before any native
            // call.
            if(data==null || data.length!=24) {
                throw new Exception("invalid byte data length. the data length must be 24.");
            }
            String input = DataUtils.byteArrayToHexStr(data);
            String rn = createRandomString(24);

    	    return DataUtils.hexStrToByteArray(signToHex(input, privateKey, rn));
        } catch(Throwable t) {
            throw sneakyThrow(t);
        }    	
    }
    
    protected native String signToHex(String data, String privateKey, String rn);

    @Override
    public void test() {
        super.test();

        System.out.println("----------- Test Single Sign & Verify ------------");
        String pk = createPrivateKey();
        System.out.println("A PrivateKey: " + pk);
        String publicKey = getPublicKey(pk);
        System.out.println("A PublicKey: " + publicKey);
        
        // The 24-character ASCII literal gives the 24 bytes that sign requires.
        byte[] sign = sign("123456789012345678901234".getBytes() , pk);
        byte[] data = verify(sign, publicKey);
        System.out.println("A Decript data:" + new String(data));
    }
    
    @Override
    public byte[] verify(byte[] data, String...publicKeys) {
        try {
            if(data==null || data.length!=48)
                throw new Exception("invalid data length. the length must be 48.");
            String input = DataUtils.byteArrayToHexStr(data);
            String output=null;
            // One key verifies; two keys are rejected as unsupported, and zero or three or more
            // keys are rejected as an invalid count.
            switch(publicKeys.length) {
                case 1:
                output = verifyToHex(input, publicKeys[0]);
                break;
            
                case 2:
                throw new UnsupportedOperationException("Not supported yet.");
            
                default:
                throw new UnsupportedOperationException("Invalid Key Counts");
            }
            return DataUtils.hexStrToByteArray(output);
        } catch(Throwable t) {
            throw sneakyThrow(t);
        }
    }

    protected native String verifyToHex(String data, String publicKey);

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
