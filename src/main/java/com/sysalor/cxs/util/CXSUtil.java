package com.sysalor.cxs.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;

public class CXSUtil {

	/** Converts an unsigned 32-bit integer to a byte array.
	 *  priority of Byte : lowest(0) <<  highest(3)
	 *  @param b byte array
	 *  @param i integer
	 */
	public static void int2byte(byte b[], int i) {

		int pow8[] = {0xff,0xff00,0xff0000,0xff000000};

		if(b == null || b.length > 4)
			return;

		for(int i2=0; i2<b.length; i2++) {
		    b[i2] = (byte)((i&pow8[i2])>>(i2*8));
		}
	}

	public static byte[] int2byte(int i, int size) {

		int pow8[] = {0xff,0xff00,0xff0000,0xff000000};

		if(size <=0 || size > 4)
			return null;

		byte[] b = new byte[size];

		for(int i2=0; i2<b.length; i2++) {
		    b[i2] = (byte)((i&pow8[i2])>>(i2*8));
		}

		return b;
	}

	/** Converts a byte array to an unsigned 32-bit integer.
	 *  priority of Byte : lowest(0) <<  highest(3)
	 *  @param b byte array
	 */
	public static int byte2int (byte[] b) {

		int result=0;

		int pow8[] = {0xff,0xff00,0xff0000,0xff000000};

		int size = b.length;
		if(size > 4) size = 4;

		if(b == null) {
			return result;
		}
		for(int i=0; i<size; i++) {
			result += ( ( (b[i] << i*8 ) ) & pow8[i]);
		}
		return result;
	}

	/** Converts a byte array to an unsigned 32-bit integer.
	 *  priority of Byte : highest(0) << lowest(3)
	 *  @param b byte array
	 */
	public static int byte2rint(byte[] b) {
	int result=0;
	int pow8[] = {0xff000000,0xff0000,0xff00,0xff};

		/* Integer should be 4 byte representation */
		int size = b.length;
		if(size > 4) size = 4;

		if(b == null) {
			return result;
		}
		for(int i=0; i<size; i++) {
			result += (((b[i] << (3-i)*8 ) & pow8[i]));
		}

		return result;
		}

	/** Converts an unsigned 32-bit integer to a byte array.
	 *  priority of Byte : lowest(3) <<  highest(0)
	 *  @param i integer
	 */
	public static byte[] int2byte_big(int i) {

		int pow8[] = {0xff000000,0xff0000,0xff00,0xff};

		byte[] b = new byte[4];

		for(int i2=0; i2<b.length; i2++) {
		    b[i2] = (byte)((i&pow8[i2])>>((b.length-i2-1)*8));
		}

		return b;
	}

	/** Converts an unsigned 16-bit integer(short) to a byte array.
	 *  priority of Byte : lowest(1) <<  highest(0)
	 *  @param i short
	 */
	public static byte[] short2byte_big(short i) {

		int pow8[] = {0xff00,0x00ff};

		byte[] b = new byte[2];

		for(int i2=0; i2<b.length; i2++) {
		    b[i2] = (byte)((i&pow8[i2])>>((b.length-i2-1)*8));
		}

		return b;
	}

	// 64bit 정수와 byte[] 간의 변환
     public static void long2byte(byte b[], long i) {

        long pow8[] = { 0xff, 0xff00, 0xff0000, 0xff000000L, 0xff00000000L, 0xff0000000000L, 0xff000000000000L, 0xff00000000000000L };

        if(b == null || b.length > 8)
			return;

        for(int i2=0; i2<b.length; i2++) {
            b[i2] = (byte)((i&pow8[i2])>>(i2*8));
        }
    }

    public static byte[] long2byte(long i, int size) {

        long pow8[] = { 0xff, 0xff00, 0xff0000, 0xff000000L, 0xff00000000L, 0xff0000000000L, 0xff000000000000L, 0xff00000000000000L };

        if(size <=0 || size > 8)
			return null;

        byte[] b = new byte[size];
        for(int i2=0; i2<b.length; i2++) {
            b[i2] = (byte)((i&pow8[i2])>>(i2*8));
        }

        return b;
    }

    public static long byte2long (byte[] b) {
        long result = 0;
        long pow8[] = { 0xff, 0xff00, 0xff0000, 0xff000000L, 0xff00000000L, 0xff0000000000L, 0xff000000000000L, 0xff00000000000000L };
        int size = b.length;
        if(size > 8)
            size = 8;

        if(b == null)
            return result;

        for(int i=0; i<size; i++) {
            result += (((long)b[i] << (long)i*8L) & pow8[i]);
        }
        return result;
    }

    public static long byte2long (byte[] b, int offset) {
        long result = 0;
        long pow8[] = { 0xff, 0xff00, 0xff0000, 0xff000000L, 0xff00000000L, 0xff0000000000L, 0xff000000000000L, 0xff00000000000000L };
        int size = b.length - offset;
        if(size > 8)
            size = 8;

        if(b == null)
            return result;

        for(int i=0; i<size; i++) {
            result += (((long)b[i+offset] << (long)i*8L) & pow8[i]);
        }
        return result;
    }

    public static void IPV4_string2byte(String ipaddr, byte[] ipbyte)
    {
        int idx;
        String ip_addr= ipaddr;

        for(int i=0; i<4-1; i++)
        {
            idx		= ip_addr.indexOf(".");
            ipbyte[i]	= ((byte)Integer.parseInt(ip_addr.substring(0, idx)));
            ip_addr		= ip_addr.substring(idx+1, ip_addr.length());
        }
        ipbyte[3] = ((byte)Integer.parseInt(ip_addr));

    }
    public static String IPV4_byte2string(byte[] ipaddr)
    {
    	StringBuffer sb;
    	sb = new StringBuffer();
    	sb.append((int)(ipaddr[0]&0xff)).append('.').append((int)(ipaddr[1]&0xff)).append('.').append((int)(ipaddr[2]&0xff));
   		sb.append('.').append((int)(ipaddr[3]&0xff));
   		return sb.toString();

    }

    //
    // "expiretime" 값을 date 형태로 반환한다.
    //
    // String  licInfo : "expiretime" 값 - "mm/dd/yyyy"의 형태로 set
    // Date  반환 시간 : "24:00:00"의 형태
    //
    public static Date getTime4Lic( String licInfo )
    {
		int idx1, idx2, year, month, day;
		String sDay;
		String sMonth;
		java.util.Date apdate;
		java.util.Calendar javaNow;

		idx1 = licInfo.indexOf( "/" );
		idx2 = licInfo.indexOf( "/", idx1 + 1 );

		sMonth	= licInfo.substring( 0,			idx1 );
		sDay 	= licInfo.substring( idx1 + 1,	idx2 );
		year	= Integer.parseInt( licInfo.substring(idx2+1) );
		month	= Integer.parseInt( sMonth );
		day		= Integer.parseInt( sDay );

		javaNow = Calendar.getInstance();
		// 시간은 0:0:0이 아닌 24:0:0로 세팅한다.
		// month-1을 해야하는 것은 JAVA의 월 표현 때문
		// ex) jan(0),.., dec(11)
		javaNow.set(year, month-1, day, 24, 0, 0);

		apdate = javaNow.getTime();

		return apdate;
    }

    public static int readAll(DataInputStream inStr, byte[] data, int data_len, boolean checkReceive)
   		throws InterruptedIOException, IOException
    {
		int t_len;//tempLength
		int o_len = 0;//offsetLength
		int r_len;//returnLength
		if(data_len > 0)
		{
	   		t_len = data_len;
	   		o_len = 0;
	    	r_len = 0;
	    	while(t_len > 0)
			{
				try{
					r_len = inStr.read(data, o_len, t_len);
					if(r_len == -1)
					{
						return(r_len);
					}
					t_len   -= r_len;
					o_len	+= r_len;
				}catch(InterruptedIOException e){
					if(checkReceive)
					{
					if(r_len == 0 && t_len == data_len)
						{//readTimeout
							throw e;
						}else
						{//Receiving
							if(r_len == -1)//서비스 종료!!...
							{
								return(r_len);
							}else if(t_len == 0)
							{//...valide data ...NORMAL
								return(data_len);
							}else
							{
								// partial data: keep reading
							}
						}
					}else
					{
						if(r_len == -1)//서비스 종료!!...
						{
							return(r_len);
						}else if(t_len == 0)
						{//...valide data ...NORMAL
							return(data_len);
						}else
						{
						// partial data: keep reading
						}
					}
				}catch(IOException e)
				{
					throw e;
				}
			}
		}
		return(data_len);
    }

    public static boolean isToAll(byte[] toID)
    {
		int len = 14;
		for(int i=0; i<len; i++)
		{
	   		if(toID[i] == 1)
	   		{
	       		continue;
	   		}else
	       		return(false);
		}
	return(true);
    }

    // inserts a dash after every 4 characters, unless the id already contains one
	public static String getDisplayFormatConfId(String confIdStr)
	{
		if((confIdStr == null) || (confIdStr.indexOf("-") != -1)) return confIdStr;
		StringBuffer s = null;
		try {
			s = new StringBuffer();
			for(int i = 0; i < confIdStr.length(); i++) {
				if(i % 4 == 0 && i != 0) s.append('-');
				s.append(confIdStr.charAt(i));
			}
		} catch(Exception ex) {
			return null;
		}
		return s.toString();
    }

    public static String removeDashFromConfId(String confIdStr)
    {
		char[] confCharArray = new char[confIdStr.length()];
		StringBuffer s = new StringBuffer();

		confIdStr.getChars(0, confIdStr.length(), confCharArray, 0);
		for(int i = 0; i < confIdStr.length(); i++)
		{
	    	if(confCharArray[i] != '-') s.append(confCharArray[i]);
		}
		return s.toString();
    }

    /**<P> Default 설정 언어(한글)로 된 String을 UTF8로 바꾼다.
     * @param name 한글이 포함된 영어&언어
     * @return String Langauge
     * @throws Exception
     */
    public static String utfConvert(String name) throws Exception
    {
        String result = "";
        byte[] bb;
        try {
            bb = ("kkk="+name).getBytes("UTF-8");
        } catch(UnsupportedEncodingException e) {
            bb = name.getBytes();
        }

        if(bb.length > 0) {
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(bb, 0, bb.length);
                Properties p = new Properties();
                p.load(bais);
                result = (String)p.get("kkk");
            } catch(Exception ex) {
                throw ex;
            }
        }

        return(result);
    }

    // 사용자 이름의 '@' 뒤 도메인 앞에 localdomain(없으면 "oridus")을 붙여 host 명을 만든다.
	public static String getHostByUserName(String user, String localdomain)
    {
    	int i = user.indexOf('@');
    	if(i > 0) {
    		if(localdomain == null)
    			return("oridus." + user.substring(i+1));
    		else
    			return(localdomain + "." + user.substring(i+1));
		} else {
			return(null);
    	}
    }

    /**
     * 유저가 로컬 도메인에서 허용되는 외부 도메인 유저인 경우 그 도메인 앞에
     * alternative(없으면 "oridus")를 붙여 host 명을 반환한다.
     * "Returns the host name for a user of an external domain that is allowed to the local domain."
     *
     * @param user 사용자 이름 (사용자@도메인)
     * @param localdomain 로컬 도메인
     * @param allowed 허용된 외부 도메인 목록 (','로 구분)
     * @param alternative host 명 앞에 붙일 이름
     * @return host 명, 또는 도메인이 없거나 로컬 도메인이거나 허용된 도메인 그룹을 벗어난 경우 null
     */
	public static String getHostByUserName(String user, String localdomain, String allowed, String alternative) {

		if(localdomain == null || allowed == null) return null;
		int i = user.indexOf('@');
    	if(i > 0) {
    		String targetDomain = user.substring(i+1);
    		if(targetDomain.equals(localdomain) || ("," + allowed.trim() + ",").indexOf("," + targetDomain + ",") < 0) return null;
    		else {
     			if(alternative == null)
     				// alternative domain 없는 경우
     	    		return ("oridus."+user.substring(i+1));
             	else
             		return (alternative + "." + user.substring(i+1));
    		}
    	} else {
    		return null;
    	}
	}

    /**
     * 로컬 사용자인지 여부를 반환한다.
     * "Tell whether a user is a local user."
     *
     * @param user 사용자 이름
     * @param localdomain 사용자가 소속된 domain
     * @return boolean 로컬 사용자 여부
     */
	public static boolean isLocalUser(String user, String localdomain) {

		if(localdomain == null) return true;
    	int i = user.indexOf('@');
    	// 1.사용자가 @ 을 가졌으면 반드시 local domain에 속해야 한다.
    	// 2.사용자가 @ 을 갖지 않았으면 true
    	if(i > 0) {
    		String userDomain = user.substring(i+1);
    		if(userDomain.equals(localdomain)) return true;
    		else return false;
    	} else {
    		return true;
    	}
	}

    /**
     * 사용자 이름의 '@' 뒤 domain 부분을 얻어낸다.
     * "It gains the domain portion of the user name"
     *
     * @param user 사용자 이름
     * @return String 도메인 부분, 없으면 null
     */
	public static String getDomainByUserName(String user) {

    	int i = user.indexOf('@');
    	if(i > 0) {
    		String targetDomain = user.substring(i+1);
    		if(targetDomain.length() == 0) return null;
    		else return targetDomain;
    	} else {
    		return null;
    	}
	}

    /**
     * 일반적인 문자열 분해 메소드
     * "Method of general character string decomposition"
     *
     * @param str 대상 문자열
     * @param token 구분자
     * @return str을 token으로 나눈 문자열 배열
     */
	public static String[] getTokens(String str, String token) {

		StringTokenizer stk = new StringTokenizer(str, token);
		int i = 0;
		String[] o_result = new String[stk.countTokens()];
		while(stk.hasMoreTokens()) {
			o_result[i++] = stk.nextToken();
		}
		return o_result;
	}
}
