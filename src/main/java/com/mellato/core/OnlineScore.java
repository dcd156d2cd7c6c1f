/*
 * Runs score-server and plain HTTP requests on a background thread and reports the outcome through
 * public fields that the game polls. Each of the three entry methods records the request type and
 * URL, clears ready and starts a new thread on the shared instance. run then checks local
 * credentials for score calls, downloads through getViaHttpConnection, and fills lastErrorCode,
 * responseString or imageHTTP before setting ready back to true. Score requests send their query
 * as base64 in the URL and read base64 replies, using the tables built in the constructor.
 * Outcomes also go to GameMain's statusAfterWaitComplete: 0 on success, 1 on error.
 */
package com.mellato.core;

import com.mellato.GameMain;
import com.mellato.core.Wrappers.TrantorImage;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Implements Runnable so each request method can start a Thread with this instance as its target;
 * run reads the request fields that were set just before start, and a new call overwrites them.
 */
public class OnlineScore implements Runnable
{
	// Main shared instance
	private static OnlineScore onlineScoreRef = null;
	
	// score API-related
	private static final String BASE_URL = System.getProperty("jumpmania.scoreUrl", "https://scores.example/score/");
	/**
	 * run treats a login equal to this placeholder as missing and reports ERROR_LOCAL_EMPTY_LOGIN.
	 */
	public static final String DEFAULT_USER_PROFILE_NAME = "DEFAULTUSER";
	/**
	 * run treats a password equal to this placeholder as missing and reports
	 * ERROR_LOCAL_EMPTY_PASSWORD.
	 */
	public static final String DEFAULT_USER_PROFILE_PASSWORD = "^PASSWORD^";
	public static final String PASSWORD_STAR_STUB = "*******";
	
	// error codes for server sync
	public static final int ERROR_NO_ERROR							=		-1;
	public static final int ERROR_CANT_CONNECT_TO_SERVER			=		0;
	public static final int ERROR_AUTH_WRONG_LOGIN					=		1;
	public static final int ERROR_AUTH_WRONG_PASSWORD				=		2;
	public static final int ERROR_AUTH_CANT_CREATE_ACCOUNT			=		3;
	public static final int ERROR_AUTH_LOGIN_EXISTS					=		4;
	public static final int ERROR_SCORE_CANT_INSERT_NEW_ROW			=		5;
	
	public static final int ERROR_LOCAL_EMPTY_LOGIN					=		6;
	public static final int ERROR_LOCAL_EMPTY_PASSWORD				=		7;
	public static final int ERROR_LOCAL_SHORT_LOGIN					=		8;
	public static final int ERROR_LOCAL_SHORT_PASSWORD				=		9;
	
	/**
	 * The action id is sent to the server as the a parameter and kept in lastActionId so callers
	 * know which reply they are reading.
	 */
	public static final int ACTION_NO_ACTION					=		-1;
	public static final int ACTION_LOGIN_USER					=		0;
	public static final int ACTION_REGISTER_USER				=		1;
	public static final int ACTION_GET_SCORES					=		2;
	public static final int ACTION_UPLOAD_SCORES				=		3;
	
	/**
	 * Written by the request thread; run resets it to ERROR_NO_ERROR at its start, so it is
	 * meaningful only once ready is true again.
	 */
	public int lastErrorCode;
	public int lastActionId;
	public int lastActionParamId;
	/**
	 * False from just before a request thread starts until run has written all results.
	 */
	public boolean ready;
	public String responseString;
	public TrantorImage imageHTTP;
	
	// base64 stuff
	private char[] base64Alphabet;
	/**
	 * Maps a 7-bit character code to its 6-bit value, or -1 for characters outside the alphabet.
	 */
	private byte[] base64DecodeTable;
	
	private String requestURL;

	public boolean isPreAuthorized = false;
	public boolean isAuthorized = false;
	public String userLogin = DEFAULT_USER_PROFILE_NAME;
	public String userPassword = DEFAULT_USER_PROFILE_PASSWORD;
	public String lastSuccessUserLogin = DEFAULT_USER_PROFILE_NAME;
	
	
	/**
	 * Selects the branch run takes; each entry method sets it before starting its thread.
	 */
	public int currentRequestType = REQUEST_TYPE_SCORE_API;
	public static final int REQUEST_TYPE_SCORE_API		 = 0;
	public static final int REQUEST_TYPE_FREE_REQUEST 	 = 1;
	public static final int REQUEST_TYPE_GET_HTTP_IMAGE = 2;
	
	
	
	private GameMain gameMainRef;
	
	private OnlineScore()
	{
		base64Alphabet = new char[64];
		base64DecodeTable = new byte[128];
		
		int i=0;
		// Standard base64 order: A-Z give 0-25, a-z 26-51, digits 52-61, then '+' is 62 and '/'
		// 63.
		for (char c='A'; c<='Z'; c++) base64Alphabet[i++] = c;
		for (char c='a'; c<='z'; c++) base64Alphabet[i++] = c;
		for (char c='0'; c<='9'; c++) base64Alphabet[i++] = c;
		base64Alphabet[i++] = '+'; base64Alphabet[i++] = '/';
		
		// Every slot starts at -1 so only the 64 alphabet characters decode to a value.
		for (i=0; i<base64DecodeTable.length; i++) base64DecodeTable[i] = -1;
		for (i=0; i<64; i++) base64DecodeTable[base64Alphabet[i]] = (byte)i;
		
		gameMainRef = GameMain.getInstance();
	}

	public static OnlineScore getInstance()
	{
		if (onlineScoreRef == null)
		{
			onlineScoreRef = new OnlineScore();
		}
		return onlineScoreRef;
	}
	
	public static void killInstance()
	{
		onlineScoreRef = null;
	}
	
	// use this method to do HTTP action
	public void doHTTPAction(int actionId, int actionParamId, String requestString)
	{
		// Set before the no-action check, so even an ignored call switches the type back to score
		// API.
		currentRequestType = REQUEST_TYPE_SCORE_API;
		if (actionId == ACTION_NO_ACTION) return;
		lastActionId = actionId;
		lastActionParamId = actionParamId;
		
		// Credentials travel in every score request; requestString is appended unchanged, so it
		// must already be key=value pairs joined by '&'.
		String thisRequestString = "a="+actionId+"&uid="+userLogin+"&pwd="+userPassword+"&"+requestString;
		responseString = "";
		
		// Example: an 11-character query rounds up to 4 groups of 3 bytes and becomes 16 base64
		// characters after BASE_URL.
		requestURL = BASE_URL + base64encode(thisRequestString);
		
		Thread myThread = new Thread(this);
		// Cleared before start so a caller cannot see a true left over from the previous request.
		ready = false;
		myThread.start();
	}
	
	public void doHTTPRequest(String RequestURL)
	{
		// Sends the URL as given, with no credentials or base64, and keeps the raw reply text.
		currentRequestType = REQUEST_TYPE_FREE_REQUEST;
		requestURL = RequestURL;
		responseString = "";		
		Thread myThread = new Thread(this);
		ready = false;
		myThread.start();
	}
	
	public void getHTTPImage(String RequestImageURL)
	{
		// Cleared first so callers see null until a new image is decoded.
		imageHTTP = null;
		currentRequestType = REQUEST_TYPE_GET_HTTP_IMAGE;
		requestURL = RequestImageURL;
		Thread myThread = new Thread(this);
		ready = false;
		myThread.start();
	}
	
	@Override
	public void run()
	{
		lastErrorCode = ERROR_NO_ERROR;
		if (currentRequestType == REQUEST_TYPE_SCORE_API)
		{
			// Checks run in this order: empty or placeholder login, empty or placeholder password,
			// login under 4 characters, password under 4; only the first failure is reported and
			// no connection is made.
			if (userLogin == null || userLogin.length() == 0 || userLogin.equals(DEFAULT_USER_PROFILE_NAME))
			{
				lastErrorCode = ERROR_LOCAL_EMPTY_LOGIN;
			}
			else
			{
				if (userPassword == null || userPassword.length() == 0 ||
						userPassword.equals(DEFAULT_USER_PROFILE_PASSWORD))
				{
					lastErrorCode = ERROR_LOCAL_EMPTY_PASSWORD; 
				}
				else
					if (userLogin.length() < 4)
					{
						lastErrorCode = ERROR_LOCAL_SHORT_LOGIN;
					}
					else
						if (userPassword.length() < 4)
						{
							lastErrorCode = ERROR_LOCAL_SHORT_PASSWORD;
						}
						else
						{
							responseString = getViaHttpConnection(requestURL);
							// An empty download decodes to an empty string and falls to the
							// cannot-connect branch.
							responseString = base64decode(responseString);
							if (responseString.length() > 0)
							{
								if (responseString.charAt(0) == 'O' && responseString.charAt(1) == 'K')
								{
									gameMainRef.statusAfterWaitComplete = 0;
								}
								else
								{
									// server error reply: 'E' followed by the error digit
									if (responseString.charAt(0) == 'E')
									{
										// Subtracting 48 turns the ASCII digit into its number, so
										// the reply "E4" sets lastErrorCode to 4,
										// ERROR_AUTH_LOGIN_EXISTS.
										lastErrorCode = responseString.charAt(1)-48;
									}
									else	
										lastErrorCode = ERROR_CANT_CONNECT_TO_SERVER;
								}
							}
							else
								lastErrorCode = ERROR_CANT_CONNECT_TO_SERVER;
						}
			}
		}
		else if (currentRequestType == REQUEST_TYPE_FREE_REQUEST)
		{
			responseString = getViaHttpConnection(requestURL);
			
			if (responseString.length() > 0)
			{
				gameMainRef.statusAfterWaitComplete = 0;
			}
			else
				lastErrorCode = ERROR_CANT_CONNECT_TO_SERVER;
		}
		else if (currentRequestType == REQUEST_TYPE_GET_HTTP_IMAGE)
		{
			// getViaHttpConnection returns "OK" once imageHTTP is decoded; a failed decode returns
			// an empty string and is reported as cannot-connect.
			responseString = getViaHttpConnection(requestURL);
			if (responseString.length() > 0) 
			{
				gameMainRef.statusAfterWaitComplete = 0;
			}
			else
				lastErrorCode = ERROR_CANT_CONNECT_TO_SERVER;
		}
		
		// status 1 marks a request that ended with an error
		if (lastErrorCode != ERROR_NO_ERROR)
		{
			gameMainRef.statusAfterWaitComplete = 1;
		}
		
		// Set only after every result field has been written, since callers read the results once
		// this turns true.
		ready = true;
	}
	
	// downloads the URL content; for image requests decodes it into imageHTTP and returns "OK"
	private String getViaHttpConnection(String url)
	{
		String result;
		try
		{
			URL urlObj = new URL(url);
			URLConnection conn = urlObj.openConnection();
			conn.connect();
			InputStream is = new BufferedInputStream(conn.getInputStream());
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] byteChunk = new byte[4096];
			int n;
			// Reads 4096-byte chunks until read reports end of stream, keeping the whole body in
			// memory.
			while ((n = is.read(byteChunk)) > 0)
			{
				baos.write(byteChunk, 0, n);
			}
			byte[] data = baos.toByteArray();
			baos.close();
			is.close();
			
			if (currentRequestType == REQUEST_TYPE_GET_HTTP_IMAGE && data != null)
			{
				try
				{
					imageHTTP = TrantorImage.createImage(data, 0, data.length);
					// Images narrower than half the screen width are doubled both ways; on a
					// 1080-pixel screen a 500-pixel image becomes 1000.
					if (imageHTTP.getWidth() < gameMainRef.deviceScreenWidth / 2)
					{
						imageHTTP.scaleImage(2.0f, 2.0f);
					}
					return "OK";
				}
				catch (Exception e)
				{
					data = null;
					imageHTTP = null;
				}
			}
			
			// Bytes become text with the platform default charset; an empty body gives an empty
			// string.
			return (data != null && data.length > 0) ? new String(data) : "";
		}
		catch (Exception e)
		{
			// Any failure to open or read the connection lands here and yields an empty result.
			lastErrorCode = ERROR_CANT_CONNECT_TO_SERVER;
			result = "";
		}
		return result;
	}
	
	/**
	 * Encodes the low 8 bits of each char, three at a time, into four alphabet characters and pads
	 * the last group with '='; anything that throws yields an empty string.
	 */
	public String base64encode(String S)
	{
		String s = "";
		try{
        char[] in = S.toCharArray();
        int iLen = in.length;
        // Example with 4 chars: oDataLen is (16+2)/3 = 6 and oLen is ((4+2)/3)*4 = 8, so the last
        // two of eight characters become '='.
        int oDataLen = (iLen*4+2)/3;       // output length without padding
        int oLen = ((iLen+2)/3)*4;         // output length including padding
        char[] out = new char[oLen];
        int ip = 0;
        int op = 0;
        while (ip < iLen) {
            int i0 = in[ip++] & 0xff;
            // Missing bytes in the final group count as zero so o1 and o2 still get their high
            // bits.
            int i1 = ip < iLen ? in[ip++] & 0xff : 0;
            int i2 = ip < iLen ? in[ip++] & 0xff : 0;
            int o0 = i0 >>> 2;
            int o1 = ((i0 &   3) << 4) | (i1 >>> 4);
            int o2 = ((i1 & 0xf) << 2) | (i2 >>> 6);
            int o3 = i2 & 0x3F;
            out[op++] = base64Alphabet[o0];
            out[op++] = base64Alphabet[o1];
            out[op] = op < oDataLen ? base64Alphabet[o2] : '='; op++;
            out[op] = op < oDataLen ? base64Alphabet[o3] : '='; op++;
        }
        
        for (int i=0; i<out.length; i++) {
			s = s + String.valueOf(out[i]);
		}
        
        }catch(Exception e){}
        return s;
	}
	
	/**
	 * Reverses base64encode: trailing '=' are dropped, each group of up to four characters gives
	 * up to three bytes, and the bytes become a String in the default charset; a character code
	 * above 127 throws and yields an empty string.
	 */
	public String base64decode(String S)
	{
		String s = "";
		try
		{
        char[] in = S.toCharArray();
        int iLen = in.length;
        while (iLen > 0 && in[iLen-1] == '=') iLen--;
        // Example: "TWE=" trims to 3 characters, so oLen is 9/4 = 2 bytes.
        int oLen = (iLen*3) / 4;
        byte[] out = new byte[oLen];
        int ip = 0;
        int op = 0;
        while (ip < iLen) {
            int i0 = in[ip++];
            int i1 = in[ip++];
            // A short final group is filled with 'A' (value 0) so the shifts below still work; the
            // op<oLen checks keep those filler bits out of the output.
            int i2 = ip < iLen ? in[ip++] : 'A';
            int i3 = ip < iLen ? in[ip++] : 'A';
            int b0 = base64DecodeTable[i0];
            int b1 = base64DecodeTable[i1];
            int b2 = base64DecodeTable[i2];
            int b3 = base64DecodeTable[i3];
            int o0 = ( b0 <<2) | (b1>>>4);
            int o1 = ((b1 & 0xf)<<4) | (b2>>>2);
            int o2 = ((b2 & 3)<<6) | b3;
            out[op++] = (byte)o0;
            if (op<oLen) out[op++] = (byte)o1;
            if (op<oLen) out[op++] = (byte)o2;
        }
		s = new String(out);
		} catch(Exception e){}
        return s;
	}
}
