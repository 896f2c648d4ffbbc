/*
 * Merges several same-sized pictures into one: each bean is cut into a grid of cells, cells at the
 * same key are voted on three at a time by fingerprint distance, and the surviving cells are drawn
 * onto a new bitmap that is saved as a JPEG. Beans are added with addBean before parseData;
 * release frees the beans and the merged cells and sets the list to null, so the manager cannot be
 * reused.
 */
package cn.com.zalberia.kamelah.tools.plugins.synthesis;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import cn.com.zalberia.kamelah.tools.plugins.bean.ImageBean;
import cn.com.zalberia.kamelah.tools.plugins.bean.ImageCell;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ImageManager
{
    /**
     * Taken from the first bean in parseData; zero means not yet set.
     */
    private int width = 0;

    private int height = 0;

    /**
     * Running merge result: the first bean's cell map, replaced after each voting round.
     */
    private HashMap<Integer, ImageCell> synCellHm = null;

    private List<ImageBean> imageBeanList = new ArrayList<ImageBean>();

    public void addBean(ImageBean ib)
    {
        imageBeanList.add(ib);
    }

    /**
     * Needs at least one bean. Width and height come from the first bean. Cells are 8 px wide, and
     * cutH then becomes that first height, so drawing uses full-height columns. Returns null when
     * the picture could not be written.
     */
    public Uri parseData()
    {
        int cutW = 8;
        int cutH = 32;

        for (ImageBean ib : imageBeanList)
        {
            ib.parseImage(cutW, cutH);
            if(width == 0)
                width = ib.getWidth();
            if(height == 0)
            {
                height = ib.getHeight();
                cutH = height;
            }
        }
        

        int len = imageBeanList.size();
        // Voting rounds: each uses two more beans, so 5 beans give 2 rounds (beans 0, 1, 2, then
        // the result with 3 and 4), and 1 or 2 beans give none, leaving the first bean's cells as
        // the result.
        int l = (len - 1) / 2;
        int idx = 0;
        
        // Because of this check, a second parseData call continues from the previous result
        // instead of the first bean.
        if (synCellHm == null)
            synCellHm = imageBeanList.get(idx).getCellHm();
        Log.e("<===================>", ">>>>>>" + synCellHm.size());
        for (int i = 0; i < l; i++)
        {
            synCellHm = process(synCellHm, imageBeanList.get(
                    idx + 1).getCellHm(), imageBeanList.get(idx + 2).getCellHm());
            idx += 2;
        }

        
        Bitmap newb = null;
        
        Log.e("<===================>", ">>>>>>" + synCellHm.size());

        newb = Bitmap
                .createBitmap(width, height, Bitmap.Config.ARGB_8888); // 创建一个新的和SRC长度宽度一样的位图
        Canvas cv = new Canvas(newb);
        for (Map.Entry<Integer, ImageCell> entry : synCellHm.entrySet())
        {
            // A cell at posX 3, posY 0 is drawn at x 24, y 0.
            cv.drawBitmap(entry.getValue().getBitmap(), entry.getValue()
                    .getPosX() * cutW, entry.getValue().getPosY() * cutH, null);
        }
        
        cv.save(Canvas.ALL_SAVE_FLAG);// 保存
        cv.restore();// 存储

        // 存储新合成的图片
        String filePath = Environment.getExternalStorageDirectory()+"/Photo/KameLah";
        // The folder is not created here; if it is missing, opening the stream fails and null is
        // returned.
        File imagesFolder = new File(filePath);
        String newFileName = "SUCCESS___"+new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())+".jpg";
        File output = new File(imagesFolder,newFileName);
        BufferedOutputStream bos = null;
        try
        {
            bos = new BufferedOutputStream(new FileOutputStream(output));
            newb.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            bos.close();
        }
        catch (FileNotFoundException e)
        {
            // Nothing was written, so there is no picture to link to.
            return null;
        }
        catch (IOException e)
        {
            try
            {
                // bos is always set when this branch runs, since only writing and closing throw
                // here; a second close error is ignored because null is returned anyway.
                bos.close();
            }
            catch (IOException closing)
            {
            }
            return null;
        }
        Uri uri = Uri.fromFile(output);

        Log.e("<===================>", ">>>>>> FINISHED!!! ");
        return uri;
    }

    /**
     * Builds a new map keyed like imageA that holds the chosen cell objects themselves; the input
     * maps are left unchanged.
     */
    public HashMap<Integer, ImageCell> process(
            HashMap<Integer, ImageCell> imageA,
            HashMap<Integer, ImageCell> imageB,
            HashMap<Integer, ImageCell> imageC)
    {
        HashMap<Integer, ImageCell> cellHm = new HashMap<Integer, ImageCell>();
        Set<Integer> key = imageA.keySet();
        for (Integer idx : key)
        {
            ImageCell cellA = imageA.get(idx);
            ImageCell cellB = imageB.get(idx);
            ImageCell cellC = imageC.get(idx);

            int a_b = ImageSynthesisImpl.getDifferentScale(
                    cellA.getFingerprintStr(), cellB.getFingerprintStr());
            int a_c = ImageSynthesisImpl.getDifferentScale(
                    cellA.getFingerprintStr(), cellC.getFingerprintStr());
            int b_c = ImageSynthesisImpl.getDifferentScale(
                    cellB.getFingerprintStr(), cellC.getFingerprintStr());
            // With a_b 4, b_c 4, a_c 1, B wins since 8 > 1; with a_b 2, b_c 3, a_c 5, B loses (5
            // is not > 5) and A wins since 7 > 3. The last two branches both keep C.
            if ((a_b + b_c) > a_c)
                cellHm.put(idx, cellB);
            else if ((a_b + a_c) > b_c)
                cellHm.put(idx, cellA);
            else if ((a_c + b_c) > a_b)
                cellHm.put(idx, cellC);
            else
                cellHm.put(idx, cellC);
        }
        return cellHm;
    }
    
    
    public void release(){
    	if(imageBeanList != null){
    		for (ImageBean ib : imageBeanList) {
				ib.release();
			}
    		imageBeanList.clear();
    		imageBeanList = null;
    	}
		
		if(synCellHm != null){
		Iterator<Map.Entry<Integer, ImageCell>> it = synCellHm.entrySet().iterator();
		    while (it.hasNext()) {
		    	Map.Entry<Integer, ImageCell> entry = it.next();
		        // 释放bitmap
		        entry.getValue().release();
		    }
		    synCellHm.clear();
		    synCellHm = null;
		}
    }
}
