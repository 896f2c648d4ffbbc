/*
 * Computes an average-hash fingerprint of a bitmap: it is shrunk to 8×8 with filtering, each pixel
 * turned to grey, every pixel at or above the mean marked 1, and each run of four marks packed
 * into a hex digit, giving 16 digits. getDifferentScale counts differing digits between two
 * fingerprints, which ImageManager uses to compare cells.
 */
package cn.com.zalberia.kamelah.tools.plugins.synthesis;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;

public class ImageSynthesisImpl
{

    /**
     * Scales to 8×8 whatever the aspect ratio, e.g. a 64×256 cell uses factors 0.125 and 0.03125;
     * returns null if scaling throws.
     */
    protected static Bitmap changeTo8X8(Bitmap b)
    {
        Bitmap bmp1 = null;
        try {
            int targetWidth = 8;
            int targetHeight = 8;

            // 获得宽高
            int width = b.getWidth();
            int height = b.getHeight();
            // 宽度、高度缩放
            float scaleWidth = (float) targetWidth / width;
            float scaleHeight = (float) targetHeight / height;
            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight);

            // 裁剪，缩放，滤波
            bmp1 = Bitmap.createBitmap(b, 0, 0, width, height, matrix, true);
        } catch (Exception e) {
            e.printStackTrace();
			Log.e("<ImageSynthesisImpl-changeTo8X8>", "ERROR: " + getExceptionString(e));	
		}
        
        return bmp1;
    }

    /**
     * 获得图片指纹
     */
    public static String getImageFingerprint(Bitmap b)
    {
        Bitmap bitmap = changeTo8X8(b);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];// 创建像素指针
        for (int i = 0; i < width; i++)
        {
            for (int j = 0; j < height; j++)
            {
                // Pixels are stored column by column, index i*height+j with i as x, so each group
                // of four marks below comes from half a column.
                pixels[i * height + j] = rgbToGray(bitmap.getPixel(i, j));
            }
        }
        int sum = 0;
        for (int i = 0; i < pixels.length; i++)
        {
            sum += pixels[i];
        }
        // 64 grey values of at most 255 cannot overflow; integer division rounds the mean down.
        sum = sum / pixels.length;// 得到平均值
        int averagePixel = sum;// 取得平均值
        int[] comps = new int[width * height];
        for (int i = 0; i < comps.length; i++)
        {
            // With >=, a flat image is all ones: uniform grey 128 has mean 128 and gives sixteen f
            // digits.
            if (pixels[i] >= averagePixel)
            {
                comps[i] = 1;
            }
            else
            {
                comps[i] = 0;
            }
        }

        StringBuffer hashCode = new StringBuffer();
        for (int i = 0; i < comps.length; i += 4)
        {
            // Marks are packed most significant first: 1, 0, 1, 1 gives 11, written as b.
            int result = comps[i] * (int) Math.pow(2, 3) + comps[i + 1]
                    * (int) Math.pow(2, 2) + comps[i + 2]
                    * (int) Math.pow(2, 1) + comps[i + 3];
            hashCode.append(binaryToHex(result));
        }
        return hashCode.toString();
    }

    /**
     * 二进制转换为十六进制
     */
    protected static String binaryToHex(int value)
    {

        String str;
        // Only 0 to 15 arrive from getImageFingerprint; a larger value gives an empty string.
        switch (value)
        {
            case 10:
                str = "a";
                break;
            case 11:
                str = "b";
                break;
            case 12:
                str = "c";
                break;
            case 13:
                str = "d";
                break;
            case 14:
                str = "e";
                break;
            case 15:
                str = "f";
                break;
            default:
                if(value < 10)
                    str = Integer.toString(value);
                else
                    str = "";
        }
        return str;
    }

    /**
     * RGB颜色转换为灰度值
     */
    protected static int rgbToGray(int pixels)
    {
        // Alpha is ignored; pure red gives (int)(0.3 * 255) = 76.
        int _red = (pixels >> 16) & 0xFF;
        int _green = (pixels >> 8) & 0xFF;
        int _blue = (pixels) & 0xFF;
        return (int) (0.3 * _red + 0.59 * _green + 0.11 * _blue);
    }

    /**
     * 获得异常的字符串信息
     * 
     * @param ex
     * @return
     */
	public static String getExceptionString(Exception ex) {
        // Writes one line per stack frame with class, file, line, method and the frame's own text,
        // also printing each part to standard output; the exception's message is not included.
        StackTraceElement[] messages = ex.getStackTrace();
        StringBuffer sb = new StringBuffer();
        int length = messages.length;
        for (int i = 0; i < length; i++)
        {
            System.out.println("ClassName:" + messages[i].getClassName());
            sb.append(messages[i].getClassName() + " ");
            System.out.println("getFileName:" + messages[i].getFileName());
            sb.append(messages[i].getFileName() + " ");
            System.out.println("getLineNumber:" + messages[i].getLineNumber());
            sb.append(messages[i].getLineNumber() + " ");
            System.out.println("getMethodName:" + messages[i].getMethodName());
            sb.append(messages[i].getMethodName() + " ");
            System.out.println("toString:" + messages[i].toString());
            sb.append(messages[i].toString() + "\n");
        }
        return sb.toString();
    }
    
    
    /**
     * 获取不同bit位的数量
     * @param finger1 指纹1
     * @param finger2 指纹2
     * @return 返回两个指纹间，同位置不同bit的个数
     */
    public static int getDifferentScale(String finger1,String finger2){
    	// Counts positions whose hex digits differ, so two 16-digit fingerprints give 0 to 16, one
    	// per digit however many of its bits differ. Both strings must be the same length, since
    	// the loop runs to the longer one.
    	int rtn = 0;
    	int len = finger1.length();
    	if(len < finger2.length())
    		len = finger2.length();
    	for(int i=0;i<len;i++){
    		if(finger1.charAt(i) != finger2.charAt(i))
    			rtn++;
    	}
    	return rtn;
    }

}
