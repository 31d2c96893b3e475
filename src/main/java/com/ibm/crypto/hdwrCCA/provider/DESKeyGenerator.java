/*
 * Generates DES secret keys for the JCE in one of two ways, chosen by the last engineInit call. A
 * spec-based init can select the hardware path: generateHardwareKey calls HIKM.CSNBKGNJ to produce
 * a key token in wrapping mode 10, 11 or 12, and a labelled key is then passed through
 * storeInCkds. Every other init, or none, selects the software path: eight random bytes get their
 * parity set, and any weak key is drawn again. The init methods write the five instance fields
 * random_, fromSpec_, labelled_, label_ and wrappingMode_, and engineGenerateKey reads them. Debug
 * output is written only when the static initializer has set debugLog_.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.DESKeySpec;

public final class DESKeyGenerator extends KeyGeneratorSpi
{
	/**
	 * Source of bytes for software keys; null means engineGenerateKey creates one on first use and
	 * keeps it here for later calls.
	 */
	private SecureRandom random_ = null ;
	/**
	 * True selects the hardware path in engineGenerateKey; only the spec-based engineInit sets it,
	 * and only for the secure or hwType 0 branches.
	 */
	private boolean fromSpec_ = false ;
	/**
	 * When true, the generated hardware key is stored with storeInCkds under label_, which may be
	 * null or empty; that only changes the debug text.
	 */
	private boolean labelled_ = false ;
	private String label_ = null ;
	/**
	 * Accepted values are 10, 11 and 12; every reset restores 10, and only a value other than 10
	 * makes generateHardwareKey build a token with buildKeyToken.
	 */
	private byte wrappingMode_ = 10 ;

	private static Debug debugLog_ = null ;
	private static String className_ = null;
	
	/**
	 * Each entry is a bit pattern that adjustParity tests against a key byte; the number of
	 * matching patterns decides the byte's low bit.
	 */
	private static final byte[] parityMask_ = {};

	/**
	 * Filled once by the static initializer with 70 entries; every message, log method name,
	 * algorithm and provider name is looked up here by index.
	 */
	private static final String[] strings_ ;
    
    public DESKeyGenerator()
    {
    	if( null != debugLog_ )
	    {
    		debugLog_.entry( Debug.TYPE_FINE, className_, strings_[41] ) ;
	    }
    	
    	// Runs at each instance creation, so the provider is set up before any init or generate
    	// call can reach the hardware.
    	IBMJCECCA.ensureInitialized() ; 
    	
    	if( null != debugLog_ )
    	{
    		debugLog_.exit( Debug.TYPE_FINE, className_, strings_[69] ) ;
    	}
    }
    
    @Override
    protected void engineInit( SecureRandom random )
    {
		if( null != debugLog_ )
		{
			debugLog_.entry( Debug.TYPE_FINE, className_, strings_[8], random ) ;
		}
		
		// Resets all five fields, so an earlier spec-based init is discarded and the next key
		// comes from the software path.
		random_ = random ;
		fromSpec_ = false ;
		labelled_ = false ;
		label_ = null ;
		wrappingMode_ = 10 ;
		
		if( null != debugLog_ )
		{
			debugLog_.exit( Debug.TYPE_FINE, className_, strings_[11] ) ;
		}
    }
    
    @Override
    protected void engineInit( AlgorithmParameterSpec params, SecureRandom random ) throws InvalidAlgorithmParameterException
    {
		if( null != debugLog_ )
		{
	    	debugLog_.entry( Debug.TYPE_FINE, className_, strings_[11], params, random ) ;
		}
		
		// A null params also fails this instanceof test, so null is rejected with the same
		// exception.
		if( !( params instanceof CCAAlgorithmParameterSpec ) )
		{
			String errorMessage = strings_[12] ;
			InvalidAlgorithmParameterException e = new InvalidAlgorithmParameterException( errorMessage ) ;
			if( null != debugLog_ )
			{
				debugLog_.exception( Debug.TYPE_PUBLIC, className_, strings_[11], e ) ;
				debugLog_.exit( Debug.TYPE_FINE, className_, strings_[11] ) ;
			}
			throw e ;
		}
		
		CCAAlgorithmParameterSpec specParams_ = ( CCAAlgorithmParameterSpec ) params ;
		
		// A missing usage becomes OP_DATA, the only usage both hardware branches accept.
		SymmetricKeyConstants.KeyUsage intent = specParams_.getKeyUsage() ;
		if( null == intent )
		{
			intent = SymmetricKeyConstants.KeyUsage.OP_DATA ;
		}
		
		// Only 0 or 56 passes the size check made after the branch below.
		int simSize = specParams_.getKeySize() ;
		
		// This local shadows the field; the hardware branches copy it into this.wrappingMode_
		// explicitly, and the software branch ignores it and restores 10.
		byte wrappingMode_ = specParams_.getTokenWrappingMode() ;
		byte hwType = specParams_.getHwType() ;
		
		// Three cases: a secure hardware type gives an unlabelled hardware key, hwType 0 gives a
		// labelled hardware key, and anything else falls back to software, keeping only the
		// caller's random.
		if(specParams_.isSecureHwType())
		{
			//Only Operational Key allowed.
			if (intent != SymmetricKeyConstants.KeyUsage.OP_DATA)
			{
				String errorMessage = strings_[48];
				InvalidAlgorithmParameterException e = new InvalidAlgorithmParameterException( errorMessage );
				if (null != debugLog_)
				{
					debugLog_.exception( Debug.TYPE_PUBLIC, className_, strings_[11], e );
					debugLog_.exit( Debug.TYPE_FINE, className_, strings_[11] );
				}
				throw e;
			}
			// The hardware path draws no bytes here, so random_ is cleared; a non-null random
			// argument is rejected further down.
			this.random_ = null;
			this.fromSpec_ = true;
			this.labelled_ = false ;
			this.label_ = null ;
			this.wrappingMode_ = wrappingMode_;
			
			// Modes 11 and 12 need enhanced wrapping support; the fields are already assigned when
			// this check throws.
			if( wrappingMode_ == 11 || wrappingMode_ == 12 )
			{
				if( !HardwareCapabilities.getIsEnhancedWrappingPresent() )
				{
					RuntimeException exc = new RuntimeException( strings_[31] );
					if( null != debugLog_ )
					{
						debugLog_.exception( Debug.TYPE_PUBLIC, className_, strings_[11], exc );
						debugLog_.exit( Debug.TYPE_FINE, className_, strings_[11] );
					}
					throw exc;
				}
			}
			if( wrappingMode_ == 11 )
			{
				if( null != debugLog_ )
				{
					debugLog_.text( Debug.TYPE_PUBLIC, className_, strings_[11], strings_[20] ) ;
				}
			}
			else if( wrappingMode_ == 12 )
			{
				if( null != debugLog_ )
				{
					debugLog_.text( Debug.TYPE_PUBLIC, className_, strings_[11], strings_[35] ) ;
				}
				
			}
			else if( wrappingMode_ == 10 )
			{
				if( null != debugLog_ )
				{
					debugLog_.text( Debug.TYPE_PUBLIC, className_, strings_[11], strings_[14] ) ;
				}
			}
			else 
			{
				String errorMessage = strings_[61]+wrappingMode_;
				InvalidParameterException e = new InvalidParameterException( errorMessage );
				if( null != debugLog_ )
				{
					debugLog_.exception( Debug.TYPE_PUBLIC, className_, strings_[11], e );
					debugLog_.exit( Debug.TYPE_FINE, className_, strings_[11] );
				}
				throw e;
			}
			
		}
		else if( hwType == 0)
		{
			
			if( intent != SymmetricKeyConstants.KeyUsage.OP_DATA )
			{
				String errorMessage = strings_[53];
				InvalidAlgorithmParameterException e = new InvalidAlgorithmParameterException( errorMessage );
				if( null != debugLog_ )
				{
					debugLog_.exception( Debug.TYPE_PUBLIC, className_, strings_[11], e );
					debugLog_.exit( Debug.TYPE_FINE, className_, strings_[11] );
				}
				throw e;
			}
			else
			{
				this.random_ = null ;
				this.fromSpec_ = true ;
				this.labelled_ = true ;
				// The label is taken as given, null included; engineGenerateKey passes it to
				// storeInCkds unchanged.
				this.label_ = specParams_.getLabel() ;
				this.wrappingMode_ = wrappingMode_;
				
				if( wrappingMode_ == 11 || wrappingMode_ == 12 )
				{
					if( !HardwareCapabilities.getIsEnhancedWrappingPresent() )
					{
						RuntimeException exc = new RuntimeException( strings_[49] );
						if( null != debugLog_ )
						{
							debugLog_.exception( Debug.TYPE_PUBLIC, className_, strings_[11], exc );
							debugLog_.exit( Debug.TYPE_FINE, className_, strings_[11] );
						}
						throw exc;
					}
				}
				if( wrappingMode_ == 11 )
				{
					if( null != debugLog_ )
					{
						String labelDesc = strings_[34] ;
						if( null != label_ && !"".equals( label_ ) )
						{
							labelDesc = strings_[16] + label_ ;
						}
						debugLog_.text( Debug.TYPE_PUBLIC, className_, strings_[11], strings_[36] + labelDesc ) ;
					}
				}
				else if( wrappingMode_ == 12 )
				{
					if( null != debugLog_ )
					{
						String labelDesc = strings_[66] ;
						if( null != label_ && !"".equals( label_ ) )
						{
							labelDesc = strings_[17] + label_ ;
						}
						debugLog_.text( Debug.TYPE_PUBLIC, className_, strings_[11], strings_[58] + labelDesc ) ;
					}
				}
				else if( wrappingMode_ == 10 )
				{
					if( null != debugLog_ )
					{
						String labelDesc = strings_[66] ;
						if( null != label_ && !"".equals( label_ ) )
						{
							labelDesc = strings_[17] + label_ ;
						}
						debugLog_.text( Debug.TYPE_PUBLIC, className_, strings_[11], strings_[30] + labelDesc ) ;
					}
				}
				else 
				{
					String errorMessage = strings_[68]+wrappingMode_;
					InvalidParameterException e = new InvalidParameterException( errorMessage );
					if( null != debugLog_ )
					{
						debugLog_.exception( Debug.TYPE_PUBLIC, className_, strings_[11], e );
						debugLog_.exit( Debug.TYPE_FINE, className_, strings_[11] ) ; 
					}
					throw e;
				}
			}
		}
		else
		{			
			this.random_ = random;
			this.fromSpec_ = false;
			this.labelled_ = false;
			this.label_ = null;
			this.wrappingMode_ = 10;
			if (null != debugLog_)
			{
				debugLog_.text( Debug.TYPE_PUBLIC, className_, strings_[11], strings_[45] );
			}
			
		}
		
		// For example, a size of 128 throws here even though the fields above have already been
		// changed.
		if( ( simSize != 0 ) && ( simSize != 56 ) )
		{
			String errorMessage = strings_[24] ;
			InvalidParameterException e = new InvalidParameterException( errorMessage ) ;
			if( null != debugLog_ )
			{
				debugLog_.exception( Debug.TYPE_PUBLIC, className_, strings_[11], e ) ;
				debugLog_.exit( Debug.TYPE_FINE, className_, strings_[11] ) ;
			}
			throw e ;
		}
		
		// A caller-supplied SecureRandom cannot be combined with hardware key generation
		if( ( null != random ) && ( this.fromSpec_ == true ) )
		{
			String errorMessage = strings_[59] ;
			InvalidAlgorithmParameterException e = new InvalidAlgorithmParameterException( errorMessage ) ;
			if( null != debugLog_ )
			{
				debugLog_.exception( Debug.TYPE_PUBLIC, className_, strings_[11], e ) ;
				debugLog_.exit( Debug.TYPE_FINE, className_, strings_[11] ) ;
			}
			throw e ;
		}
		
		if( null != debugLog_ )
		{
			debugLog_.exit( Debug.TYPE_FINE, className_, strings_[11] ) ;
		}
    }
    
    @Override
    protected void engineInit( int keyLength, SecureRandom random )
    {
		if( null != debugLog_ )
		{
			debugLog_.entry( Debug.TYPE_FINE, className_, strings_[11], Integer.valueOf( keyLength ), random ) ; 
		}
		
		// Only 56 is accepted, so 112 or 168 throws; a valid length then delegates to
		// engineInit(random), which resets to the software path.
		if( 56 != keyLength )
		{
			String errorMessage = strings_[62] ;
			InvalidParameterException e = new InvalidParameterException( errorMessage ) ;
			if( null != debugLog_ )
			{
				debugLog_.exception( Debug.TYPE_PUBLIC, className_, strings_[11], e ) ;
				debugLog_.exit( Debug.TYPE_FINE, className_, strings_[11] ) ; 
			}
			throw e ;
		}
		
		engineInit( random ) ;
		if( null != debugLog_ )
		{
			debugLog_.exit( Debug.TYPE_FINE, className_, strings_[11] ) ; 
		}
    }
    
    @Override
    protected SecretKey engineGenerateKey()
    {
		if( null != debugLog_ )
		{
	    	debugLog_.entry( Debug.TYPE_FINE, className_, strings_[1] ) ;
		}
		
		DESKey desKey = null ;
	
		// Hardware path: the token bytes are wrapped in a DESKey, and a labelled key is stored and
		// rebuilt from the string that storeInCkds returns.
		if( true == fromSpec_ )
		{
			byte[] keyBuffer = generateHardwareKey() ;
	
			try
			{
				desKey = new DESKey( strings_[42], keyBuffer ) ; 
			}
			catch( InvalidKeyException e )
			{
				if( null != debugLog_ )
				{
	        		debugLog_.exception( Debug.TYPE_PUBLIC, className_, strings_[3], e ) ;
					debugLog_.exit( Debug.TYPE_FINE, className_, strings_[3] ) ;
				}
				// Checked failures are rewrapped as RuntimeException because engineGenerateKey
				// declares no checked exceptions.
				throw new RuntimeException( new String( strings_[29]+e.getMessage() ), e ) ;
			}
		
			if( true == labelled_ )
			{
				try
				{
					desKey = DESKey.fromString( SymmetricKeyUtils.storeInCkds( desKey, label_ ) ) ;
				}
				catch( Exception e )
				{
					if( null != debugLog_ )
					{
		        		debugLog_.exception( Debug.TYPE_PUBLIC, className_, strings_[3], e ) ;
		        		debugLog_.exit( Debug.TYPE_FINE, className_, strings_[3] ) ;
					}
					throw new RuntimeException( strings_[60] + label_ + strings_[2] + e.getMessage(), e ) ;
				}
			}
		}
		else
		{
			if( null == random_ )
			{	
				try
				{
					// A provider-specific instance is tried first; if the algorithm or provider is
					// unavailable, a default SecureRandom is used instead.
					random_ = SecureRandom.getInstance( strings_[51], strings_[18] ) ;
				}
				catch( NoSuchAlgorithmException | NoSuchProviderException e )
				{
					if( null != debugLog_ )
					{
						debugLog_.exception( Debug.TYPE_PUBLIC, className_, strings_[3], e ) ; 
					}
					random_ = new SecureRandom() ;
				}
			}
		
			try
			{
				// Parity is fixed before DESKeySpec.isWeak runs, so the weak-key test sees the
				// final key bytes; a weak or semi-weak result draws all eight bytes again.
				byte[] keyBytes = new byte[8] ;
				do 
				{
					random_.nextBytes( keyBytes ) ;
					adjustParity( keyBytes, 0 ) ;
					
				} while( DESKeySpec.isWeak( keyBytes, 0 ) ) ;
			
				desKey = new DESKey( keyBytes ) ;
			}
			catch( InvalidKeyException e )
			{
				if( null != debugLog_ )
				{
	        		debugLog_.exception( Debug.TYPE_PUBLIC, className_, strings_[3], e ) ;
				}
			}
		}
	
		if( null != debugLog_ )
		{
			debugLog_.exit( Debug.TYPE_FINE, className_, strings_[3], desKey ) ;
		}
		return desKey ;
    }
    
    /**
     * Gathers the arguments for CSNBKGNJ, makes the call, and returns csnbAccessControl as the key
     * token once the call reports a zero handle value.
     */
    private byte[] generateHardwareKey()
    {
		Base64Encoder ec = null ;
		
		if( null != debugLog_ )
		{
			debugLog_.entry( Debug.TYPE_FINE, className_, strings_[37] ) ;
			// The encoder exists only when logging is on; every later use of ec is behind the same
			// null check.
			ec = new Base64Encoder() ;
		}
		
		HIKM hikm = new HIKM() ;
		
		// csnbHandle and complianceRule are read after the call; a non-zero handle value means the
		// call failed.
		hikmNativeInteger csnbHandle = new hikmNativeInteger( 0 ) ;
		hikmNativeInteger complianceRule = new hikmNativeInteger( 0 ) ;
		hikmNativeInteger options = new hikmNativeInteger( 0 ) ;
	    
		byte[] instanceData = new byte[ 0 ] ;
		byte[] maskData = new byte[ 64 ] ;
		byte[] keyIdentifier = new byte[ 64 ] ;
		byte[] accessControlCLCP = CharsetConverter.encodeString( strings_[23] ) ;
		byte[] skeletonClassId = CharsetConverter.encodeString( strings_[6] ) ;
		byte[] keyId = null ;
		byte[] csnbAccessControl = null ;
		byte[] masterAccessControl = null ;
		byte[] storageConstraints = new byte[ 8 ] ;
	    
		// For modes 11 and 12 the token comes from buildKeyToken(56, mode); mode 10 uses
		// zero-filled 64-byte buffers.
		if( wrappingMode_ != 10 )
		{
			keyId = CharsetConverter.encodeString( strings_[13] ) ;
			csnbAccessControl = SymmetricKeyUtils.buildKeyToken( 56, wrappingMode_ ) ;
			// The clone gives the call two distinct arrays for the two access-control arguments.
			masterAccessControl = csnbAccessControl.clone() ;

		}
		else
		{
			keyId = CharsetConverter.encodeString( strings_[26] ) ; 
			csnbAccessControl = new byte[ 64 ] ;
			masterAccessControl = csnbAccessControl.clone() ;
		}
		
		if( null != debugLog_ )
		{
			String debugInstanceData = ec.encodeBuffer( instanceData ) ;
			String debugMaskData = ec.encodeBuffer( maskData ) ;
			String debugKeyIdentifier = ec.encodeBuffer( keyIdentifier ) ;
			String debugAccessControlCLCP = ec.encodeBuffer( accessControlCLCP ) ;
			String debugSkeletonClassId = ec.encodeBuffer( skeletonClassId ) ;
			String debugKeyId = ec.encodeBuffer( keyId ) ;
			String debugStorageConstraints = ec.encodeBuffer( storageConstraints ) ;
			String debugCSNBAccessControlVector = ec.encodeBuffer( csnbAccessControl ) ;
			String debugMasterAccessControlVector = ec.encodeBuffer( masterAccessControl ) ;
	 		
			String logText = strings_[43] + options.getValue() +
							strings_[33] + debugInstanceData +
							strings_[19] + debugMaskData +
							strings_[50] + debugKeyIdentifier +
							strings_[57] + debugAccessControlCLCP +
							strings_[65] + debugSkeletonClassId +
							strings_[21] + debugKeyId +
							strings_[32] + debugStorageConstraints +
							strings_[38] + debugCSNBAccessControlVector +
							strings_[9] + debugMasterAccessControlVector + '\n' ;
			debugLog_.text( Debug.TYPE_FINEST, className_, strings_[27], logText ) ;
		}
			
		try
		{
			hikm.CSNBKGNJ( csnbHandle, complianceRule, options, 
						   instanceData, accessControlCLCP, skeletonClassId, keyId, 
						   storageConstraints, maskData, keyIdentifier, 
						   csnbAccessControl, masterAccessControl ) ;
		}
		catch( IllegalArgumentException e )
		{
			if( null != debugLog_ )
			{
				debugLog_.exception( Debug.TYPE_PUBLIC, className_, strings_[27], e ) ;
				debugLog_.exit( Debug.TYPE_FINE, className_, strings_[27] ) ;
			}
			throw new RuntimeException( strings_[22] + e ) ; 
		}
	    
		if( null != debugLog_ )
		{
			debugLog_.text( Debug.TYPE_FINE, className_, strings_[27], strings_[63] + csnbHandle.getValue() + strings_[39] + complianceRule.getValue() ) ; 
		}
		
		if( null != debugLog_ )
		{
			String debugInstanceData = ec.encodeBuffer( instanceData ) ;
			String debugMaskData = ec.encodeBuffer( maskData ) ;         
			String debugKeyIdentifier = ec.encodeBuffer( keyIdentifier ) ;
			String debugCSNBAccessControlVector = ec.encodeBuffer( csnbAccessControl ) ;
			String debugMasterAccessControlVector = ec.encodeBuffer( masterAccessControl ) ;
			
			String logText = strings_[47] + csnbHandle.getValue() +
							 strings_[52] + complianceRule.getValue() +
							 strings_[7] + options.getValue() +
							 strings_[44] + debugInstanceData +
							 strings_[28] + debugMaskData +
							 strings_[10] + debugKeyIdentifier +
							 strings_[25] + debugCSNBAccessControlVector +
							 strings_[54] + debugMasterAccessControlVector +
							 '\n' ;
	  
			debugLog_.text( Debug.TYPE_FINEST, className_, strings_[27], logText ) ;
		}
		
		// A non-zero handle throws JCECCARuntimeException carrying both the handle and the
		// compliance value.
		if( csnbHandle.getValue() != 0 )
		{
			if( null != debugLog_ )
			{
				debugLog_.text( Debug.TYPE_PUBLIC, className_, strings_[27], strings_[15] + csnbHandle.getValue() + strings_[64] + complianceRule.getValue() ) ;
				debugLog_.exit( Debug.TYPE_FINE, className_, strings_[27] ) ;
			}
		
			throw new JCECCARuntimeException( 1, strings_[67], strings_[55]+csnbHandle.getValue() + strings_[56]+complianceRule.getValue(), csnbHandle.getValue(), complianceRule.getValue() );
		}
		
		if( null != debugLog_ )
		{
			debugLog_.exit( Debug.TYPE_FINE, className_, strings_[27], csnbAccessControl ) ;
		}
		return csnbAccessControl ;
    }
    
    /**
     * Sets the parity bit (the LSB) of each of the eight key bytes.
     *
     * @param keyBits the raw key bits in.
     * @param offset initial position in keyBits to pick up the key.
     *
     */
    static void adjustParity( byte[] keyBits, int offset )
    {
		if( null != debugLog_ )
		{
			debugLog_.entry( Debug.TYPE_FINE, className_, strings_[4], keyBits, new Integer( offset ) ) ;
		}
		
		if( null == keyBits )
		{
			if( null != debugLog_ )
			{
				debugLog_.exit( Debug.TYPE_FINE, className_, strings_[40] ) ;
			}
			return ;
		}
	    
		for( int i=0; i<8; i++ ) // process one byte at a time
		{
			int bitCount = 0;
			for( int j=0; j<parityMask_.length; j++ )
			{
				// An entry counts only when all of its bits are set in the byte.
				if( ( keyBits[i+offset] & parityMask_[j] ) == parityMask_[j] )
				{
					bitCount++;
				}
			}
			// if odd # of bits, LSB parity = 0
			// if even # of bits, LSB parity = 1
			if( ( bitCount & 1 ) == 1 )
			{
				keyBits[i+offset] = (byte)( keyBits[i+offset] & (byte)0xfe ) ;  
			}
			else
			{
				keyBits[i+offset] = (byte)( keyBits[i+offset] | (byte)0x01 ) ; 
			}
		}
	    
		if( null != debugLog_ )
		{
			debugLog_.exit( Debug.TYPE_FINE, className_, strings_[0] ) ;
		}
    }
    
    /**
     * Builds the 70-entry strings_ table from two blocks of character data, then takes the logger
     * name and class name from it, so debugLog_ stays null until this block ends.
     */
    static
    {
    	String[] decoded = new String[ 70 ] ;
    	int stringsIdx = 0 ;
    	String jceData = "" ;
    	int jceLength = "".length() ;
    	char partLength = '\f' ;
    	int position = -1 ;
    	int xorKey = 50 ;
    	boolean lastBlock = false ;
    	
    	// Each part is prefixed by its length, except the first part of a block
    	while( true )
    	{
    		position++ ;
    		// position starts at -1 and is then incremented, so the first part of a block starts
    		// at 0 with its length preset; each later part starts just after its length character.
    		char[] currentChars = jceData.substring( position, position + partLength ).toCharArray() ;
    		int charIdx = 0 ;
    		do
    		{
    			int mask ;
    			switch( charIdx % 7 )
    			{
    				case 0:
    					mask = 67 ;
    					break;
    				case 1:
    					mask = 126 ;
    					break;
    				case 2:
    					mask = 116 ;
    					break;
    				case 3:
    					mask = 83 ;
    					break;
    				case 4:
    					mask = 47 ;
    					break;
    				case 5:
    					mask = 63 ;
    					break;
    				default:
    					mask = 110 ;
    					break;
    			}
    			// Each character is XORed with the block key combined with a mask that repeats
    			// every seven characters.
    			currentChars[charIdx] = (char) ( currentChars[charIdx] ^ ( xorKey ^ mask ) ) ;
    			charIdx++ ;
    		} while( charIdx < currentChars.length ) ;
    		
    		decoded[ stringsIdx++ ] = new String( currentChars ).intern() ;
    		// Moves past the part just read; if data remains, the character there gives the next
    		// part's length.
    		if( ( position += partLength ) < jceLength )
    		{
    			partLength = jceData.charAt( position ) ;
    			continue ;
    		}
    		if( lastBlock )
    		{
    			break ;
    		}
    		// Sets up the second block with its own first-part length and key; lastBlock makes the
    		// loop stop after it.
    		jceData = "" ;
    		jceLength = "".length() ;
    		partLength = '\'' ;
    		position = -1 ;
    		xorKey = 43 ;
    		lastBlock = true ;
    	}

    	strings_ = decoded ;
		debugLog_ = Debug.getInstance( strings_[46] ) ;
		className_ = strings_[5] ;
	}

}
