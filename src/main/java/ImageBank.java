/*
 * Loads a set of images from one binary resource and keeps them as indexed frames, each with
 * layout data. The constructor reads a one-byte frame count from a resource named by a slash, the
 * bank name and ".bin". Each Frame then reads a size, eight info bytes and that many bytes of
 * encoded image. After each frame the constructor bumps GameMidlet's progress counter and repaints
 * the loading canvas. Callers look frames up by index, and releaseAll drops them all.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

class ImageBank
{
	
	/**
	 * One slot per asset, in file order; a slot is null after releaseAll or when loading stopped
	 * before reaching it.
	 */
	Frame[] frames;

	ImageBank(String str) 
	{
	
		StringBuffer strBuffer = new StringBuffer();
		InputStream assetStream = null;
		DataInputStream assetData = null;
		
	    try
	    {
	        
	        //Prepare file name
	        strBuffer.setLength(0);
	        strBuffer.append("/");
	        strBuffer.append(str);
	        strBuffer.append(".bin");
	        
	        //Open asset stream
	        assetStream = strBuffer.getClass().getResourceAsStream(strBuffer.toString()); 
	        // If the resource is missing, the first read throws, and the empty catch below ends
	        // loading.
	        assetData = new DataInputStream(assetStream);	      

	        //Determine asset count
	        int assetCount = assetData.readUnsignedByte();
	        
	        //Reset global loading values	        
	        GameMidlet.loadedImages = 0;
	        // Reset for each bank, so the progress shown covers only the bank now loading.
	        GameMidlet.totalImages = assetCount;
	        
	        //Initialize bank
	        frames = new Frame[assetCount];
	        
	        //Load images into memory	        
	        for (int i = 0; i < assetCount; i++)
	        {
	       	
	        	//Read each frame
	        	frames[i] = new Frame(assetStream, assetData, -1);

	        	//Progress bar
	        	GameMidlet.loadedImages++;
	        	// Repainting and then servicing repaints after each frame makes the progress
	        	// screen draw while this constructor is still blocking.
	        	GameMidlet.loadingCanvas.repaint();
	        	GameMidlet.loadingCanvas.serviceRepaints();
	        
	        }
	     
		    //Close streams along with data
		    assetStream.close();
		    assetStream = null;
		    assetData = null;
	           
	    }
	    catch(Exception e)
	    {
	    }
	
	    //Garbage collect
	    strBuffer.setLength(0);
	    strBuffer = null;	    
	    str = null;
        System.gc(); 
           
	}
	
	class Frame
	{
		Image image;
		byte offsetX;
		byte offsetY;
		byte insetRight;
		byte insetBottom;
		byte columns;
		byte rows;
		byte flags;
		byte extra;
		int size;

		/**
		 * A size of -1 means the size is read from the stream as a short; any other value is used
		 * as given. The stream order is size, eight info bytes, then the image bytes.
		 */
		Frame(InputStream imgStream, DataInputStream stream, int size) throws Exception
		{
			
			//Get size of asset
			size = (size == -1) ? stream.readShort() : size;
			byte[] imageData = new byte[size]; 
						
			//Frame data info
			this.offsetX = (byte)stream.readUnsignedByte();
			this.offsetY = (byte)stream.readUnsignedByte();
			this.insetRight = (byte)stream.readUnsignedByte();
			this.insetBottom = (byte)stream.readUnsignedByte();
			this.columns = (byte)stream.readUnsignedByte();
			this.rows = (byte)stream.readUnsignedByte();
			this.flags = (byte)stream.readUnsignedByte();
			this.extra = (byte)stream.readUnsignedByte();
		    	
			//Read image data
	        stream.readFully(imageData);	
			
			//Store actual image 
			this.image = Image.createImage(imageData, 0, imageData.length);
		
			//Garbage collect
			imageData = null; 
	        System.gc(); 
		    	        
		}

		void release()
		{
			this.image = null;
		}
	}
	
	/**
	 * Drops each loaded frame's image and clears its slot; null slots are skipped, so a partly
	 * loaded bank can still be released.
	 */
	void releaseAll()
	{
		for (int i = 0; i < frames.length; i++)
		{
			if (frames[i] != null)
			{
				frames[i].release();
				frames[i] = null;
			}
		}
		System.gc();
	}

	Frame getFrame(int index)
	{
		return frames[index];
	}

	Image getImage(int index)
	{
		// Like getFrame, this throws for an index outside the array, but it returns null for an
		// empty slot instead of dereferencing it.
		return this.frames[index] == null ? null : this.frames[index].image;
	}		

}
