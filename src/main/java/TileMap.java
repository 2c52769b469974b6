/*
 * Loads a level map from a binary stream into layers of sprites and tiles, and lays each cell out
 * against the frames of an ImageBank. load reads a header and a table of tile types, then one
 * record per layer. Each record's type byte selects a SpriteLayer, whose cells carry their own
 * coordinates, or a TileLayer, a grid whose cells are placed by row and column. Every cell is a
 * Tile that keeps its position in cellInfo. render walks all layers and calls layout on each cell,
 * which looks up the cell's frame and fills in its size and a trimmed layoutInfo box. Both
 * constructors record the widest and tallest layer after loading.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

class TileMap
{

	/**
	 * One type byte per image, indexed by image number, read right after the header.
	 */
	int[] tileTypes;
	/**
	 * Largest blockHeight and blockWidth over all layers, computed by the constructors after load.
	 */
	int maxBlockHeight;
	int maxBlockWidth;
	int columns;
	int rows;
	int layerCount;
	int blockSize;
	TileMap.Layer[] layers;
	
	/**
	 * Reads the resource named by a slash, fileName and ".bin". The stream is closed only when
	 * load succeeds, and any exception is rethrown as a RuntimeException whose message starts with
	 * that path.
	 */
	public TileMap(String fileName)
	{
		InputStream input = fileName.getClass().getResourceAsStream(new StringBuffer().append("/").append(fileName).append(".bin").toString());
		try
		{
			load(input);
			input.close();
		}
		catch (Exception e)
		{
			throw new RuntimeException(new StringBuffer().append("/").append(fileName).append(".bin: ").append(e.toString()).toString());
		}
		this.maxBlockHeight = 0;
		this.maxBlockWidth = 0;
		for (int i = 0; i < this.layers.length; i++)
		{
			if (this.layers[i].blockHeight > this.maxBlockHeight)
				this.maxBlockHeight = this.layers[i].blockHeight;
			if (this.layers[i].blockWidth > this.maxBlockWidth)
				this.maxBlockWidth = this.layers[i].blockWidth;
		}
	}

	/**
	 * Unlike the file-name constructor, this one never closes the stream, so the caller owns it
	 * and may keep reading past the map.
	 */
	public TileMap(InputStream input)
	{
		try
		{
			
			load(input);
			
		}
		catch (Exception e)
		{
			throw new RuntimeException(e.toString());
		}
		
		this.maxBlockHeight = 0;
		this.maxBlockWidth = 0;
		for (int i = 0; i < this.layers.length; i++)
		{
			if (this.layers[i].blockHeight > this.maxBlockHeight)
			{
				this.maxBlockHeight = this.layers[i].blockHeight;
			}
				
			if (this.layers[i].blockWidth > this.maxBlockWidth)
			{
				this.maxBlockWidth = this.layers[i].blockWidth;
			}
				
		}
		
	}

	private void load(InputStream input) throws Exception
	{
		
		DataInputStream stream = new DataInputStream(input);
		
		//How many layers
		this.layers = new Layer[stream.readUnsignedByte()];
		// The header is read in order: layer-array length, columns, rows, a separate layerCount
		// byte and blockSize, each one unsigned byte. layerCount is stored, but the array length
		// above comes from the first byte.
		this.columns = stream.readUnsignedByte();
		this.rows = stream.readUnsignedByte();
		this.layerCount = stream.readUnsignedByte();
		this.blockSize = stream.readUnsignedByte();
		
		int imageCount = stream.readUnsignedByte();		
		this.tileTypes = new int[imageCount];

		//Read tile types
		for (int i = 0; i < imageCount; i++)
		{
			this.tileTypes[i] = stream.readUnsignedByte();
		}
		
		for (int i = 0; i < this.layers.length; i++)
		{
			
			// Type 0 builds a sprite layer and type 1 a tile layer; any other value leaves that
			// slot null.
			switch (stream.readByte())
			{
				case 0:
				{
					this.layers[i] = new SpriteLayer(stream);
					break;
				}					
				case 1:
				{
					this.layers[i] = new TileLayer(stream);
					break;
				}					
				default:
					break;
			}
		}
	}

	/**
	 * Releases every layer and clears its slot, so each slot must be non-null; render must not run
	 * afterwards.
	 */
	final void release()
	{
		for (int i = 0; i < this.layers.length; i++)
		{
			this.layers[i].release();
			this.layers[i] = null;
		}
	}

	final void render(ImageBank imageBank)
	{
		for (int i = 0; i < this.layers.length; i++)
		{
			this.layers[i].render(imageBank);
		}
	}

	/**
	 * Keeps sprites in a flat array, where each stored record carries its own image index and
	 * position.
	 */
	class SpriteLayer extends TileMap.Layer
	{
		
		TileMap.Tile[] spriteCells;

		SpriteLayer(DataInputStream stream) throws Exception
		{
			
			this.layerType = 0;			
			// Height is read before width here; the count that follows is an unsigned short, so a
			// layer holds up to 65535 sprites.
			this.blockHeight = stream.readUnsignedShort();
			this.blockWidth = stream.readUnsignedShort();
			this.spriteCells = new TileMap.Tile[stream.readUnsignedShort()];
			
			for (int i = 0; i < this.spriteCells.length; i++)
			{
				// An index of -1 tells Tile to read the image index and position from the stream.
				this.spriteCells[i] = new TileMap.Tile(this, stream, (byte)-1, 0, 0);
			}
		
		}

		void release()
		{
			for (int i = 0; i < this.spriteCells.length; i++)
			{
				if (this.spriteCells[i] != null)
				{
					this.spriteCells[i].release();
					this.spriteCells[i] = null;
				}
			}
			// After release the array itself is gone, so resize must run before this layer can
			// render again.
			this.spriteCells = null;
		}

		/**
		 * Clears each sprite's cellInfo, so every slot must be non-null; layout would fail on a
		 * detached sprite, so render must not follow until the cells are replaced.
		 */
		void detachSprites()
		{
			for (int i = 0; i < this.spriteCells.length; i++)
			{
				this.spriteCells[i].cellInfo = null;
			}
		}

		/**
		 * Drops all current sprites and replaces the array with size empty slots; each slot must
		 * be filled through createSprite before render, which calls layout on every entry.
		 */
		void resize(int size)
		{
			release();
			System.gc();
			this.spriteCells = new TileMap.Tile[size];
			for (int i = 0; i < this.spriteCells.length; i++)
			{
				this.spriteCells[i] = null;
			}
		}

		void render(ImageBank imageBank)
		{
			for (int i = 0; i < this.spriteCells.length; i++)
			{
				this.spriteCells[i].layout(imageBank);
			}
		}

		/**
		 * Built through the bare Tile constructor, so owner is null and layout applies no
		 * trimming: layoutInfo stays the same box as cellInfo, at position 0,0.
		 */
		TileMap.Tile createSprite(int index, int imageIndex)
		{
			this.spriteCells[index] = new TileMap.Tile((byte)imageIndex);
			return this.spriteCells[index];
		}
		
	}

	abstract class Layer
	{

		byte layerType;
		int blockHeight;
		int blockWidth;

		abstract void render(ImageBank imageBank);

		abstract void release();
		
	}

	/**
	 * A row-major grid, cells[row][column], filled from the stream one row at a time.
	 */
	class TileLayer extends TileMap.Layer
	{		
		
		int columnCount;
		int rowCount;
		int cellWidth;
		int cellHeight;
		TileMap.Tile[][] cells;
		Image tileImage = null;

		TileLayer(DataInputStream stream) throws Exception
		{
			
			this.layerType = 1;
			this.columnCount = stream.readUnsignedShort();
			this.rowCount = stream.readUnsignedShort();			//Height			
			this.cellWidth = stream.readUnsignedByte();
			this.cellHeight = stream.readUnsignedByte();
			
			// Pixel extent of the layer; for example, 20 columns of 16-pixel cells give a
			// blockWidth of 320.
			this.blockWidth = (this.columnCount * this.cellWidth);
			this.blockHeight = (this.rowCount * this.cellHeight);
			
			this.cells = new TileMap.Tile[this.rowCount][this.columnCount];
			
			//Initialize layer tiles
			for (int i = 0; i < this.rowCount; i++)
			{
				for (int j = 0; j < this.columnCount; j++)
				{
					
					int tileIndex = stream.readUnsignedByte();					
					// 255 marks an empty cell with no further bytes. It is also the only index
					// whose byte cast equals -1, the value Tile treats as the sprite marker.
					if (tileIndex == 255)
					{
						this.cells[i][j] = null;
					}
					else
					{
						// Passes column and row so the Tile can place itself at column*cellWidth,
						// row*cellHeight.
						this.cells[i][j] = new TileMap.Tile(this, stream, (byte)tileIndex, j, i);
					}
				}
			}
		
		}

		void release()
		{
			for (int i = 0; i < this.rowCount; i++)
			{
				for (int j = 0; j < this.columnCount; j++)
				{
					if (this.cells[i][j] != null)
					{
						this.cells[i][j].release();
						this.cells[i][j] = null;
					}
				}
			}
		}

		/**
		 * Clears cellInfo on occupied cells only; those cells then fail in layout until cellInfo
		 * is set again.
		 */
		void detachTiles()
		{
			for (int i = 0; i < this.rowCount; i++)
			{
				for (int j = 0; j < this.columnCount; j++)
				{
					if (this.cells[i][j] != null)
					{
						this.cells[i][j].cellInfo = null;
					}						
				}
			}
		}

		/**
		 * Lays out each occupied cell; tileImage ends up holding the image of the last non-null
		 * cell in row-major order.
		 */
		void render(ImageBank imageBank)
		{
			for (int i = 0; i < this.rowCount; i++)
			{
				for (int j = 0; j < this.columnCount; j++)
				{
					if (this.cells[i][j] != null)
					{
						this.cells[i][j].layout(imageBank);
						this.tileImage = imageBank.getImage(this.cells[i][j].imageIndex);
					}						
				}
			}
		}
		
	}

	/**
	 * One map cell or sprite: cellInfo holds its position and, after layout, its frame size, and
	 * layoutInfo is the trimmed box derived from it.
	 */
	class Tile
	{
		Bounds cellInfo;
		Bounds layoutInfo;
		TileMap.Layer owner;
		byte imageIndex;
		byte frameX;
		byte frameY;
		byte kind;
		byte hitY;
		byte speedX;
		byte speedY;
		byte flagsA;
		byte flagsB;
		byte typeA;
		byte typeB;
		ImageBank.Frame frameRef;
		byte frameCount;
		byte frame;
		boolean visible;
		Object data = null;

		/**
		 * Every cell reads eight bytes. A sprite (index -1) also reads an image-index byte before
		 * them and two unsigned shorts of position after them, so a sprite record is 13 bytes and
		 * a grid cell is 8 bytes after its index byte.
		 */
		Tile(TileMap.Layer layer, DataInputStream stream, byte index, int col, int row) throws Exception
		{
			
			this.owner = layer;
			this.cellInfo = new Bounds();
			
			//Image for sprites
			if (index == -1)
			{
				this.imageIndex = (byte)stream.readUnsignedByte();
			}			
			else
			{
				this.imageIndex = index;
			}
			
			this.frameX = (byte)stream.readUnsignedByte();
			this.frameY = (byte)stream.readUnsignedByte();
			
			this.kind = (byte)stream.readUnsignedByte();
			this.hitY = (byte)stream.readUnsignedByte();
			
			this.speedX = (byte)stream.readUnsignedByte();
			this.speedY = (byte)stream.readUnsignedByte();
			
			this.flagsA = (byte)stream.readUnsignedByte();
			this.flagsB = (byte)stream.readUnsignedByte();
			
			//Sprites store their position, tile layers derive it from the grid
			if (index == -1)
			{
				this.cellInfo.x = stream.readUnsignedShort();
				this.cellInfo.y = stream.readUnsignedShort();
			}
			else
			{
				TileLayer tileLayer = (TileLayer)layer;
				// Grid position in pixels: with 16-pixel cells, column 3, row 2 sits at 48,32.
				this.cellInfo.x = (col * tileLayer.cellWidth);
				this.cellInfo.y = (row * tileLayer.cellHeight);
			}
		
		}

		/**
		 * Creates a blank cell at 0,0 with no owner, used for sprites added at runtime.
		 */
		Tile(byte imageIndex)
		{
			this.owner = null;
			this.cellInfo = new Bounds();
			this.imageIndex = imageIndex;
			this.frameX = 0;
			this.frameY = 0;
			this.kind = 0;
			this.hitY = 0;
			this.speedX = 0;
			this.speedY = 0;
			this.flagsA = 0;
			this.flagsB = 0;
			this.cellInfo.x = 0;
			this.cellInfo.y = 0;
		}

		/**
		 * Nulls cellInfo, so layout must not be called on this tile again.
		 */
		void release()
		{
			this.data = null;
			this.cellInfo = null;
		}

		/**
		 * Needs a frame at imageIndex with nonzero columns and rows, since the sheet size is
		 * divided by them to get one frame. For example, a 64x32 image with 4 columns and 2 rows
		 * gives 16x16 and a frameCount of 8. A new layoutInfo is built on every call.
		 */
		void layout(ImageBank imageBank)
		{
			this.frameRef = imageBank.getFrame(this.imageIndex);
			this.cellInfo.width = this.frameRef.image.getWidth() / this.frameRef.columns;       //Size of one frame
			this.cellInfo.height = this.frameRef.image.getHeight() / this.frameRef.rows;
			
			this.layoutInfo = new Bounds(this.cellInfo);
			if (this.owner instanceof TileMap.SpriteLayer)
			{
				// Sprites shrink by the frame's margins: width 16 with offsetX 2 and insetRight 3
				// gives x+2 and width 11.
				this.layoutInfo.x += this.frameRef.offsetX;
				this.layoutInfo.y += this.frameRef.offsetY;
				this.layoutInfo.width -= this.frameRef.offsetX + this.frameRef.insetRight;
				this.layoutInfo.height -= this.frameRef.offsetY + this.frameRef.insetBottom;
			}
			if (this.owner instanceof TileMap.TileLayer)
			{
				// Grid tiles shift by a fixed 7 and 5 and lose that much width and height, so a
				// 16x16 cell becomes 9x11 at x+7, y+5.
				this.layoutInfo.x += 7;
				this.layoutInfo.y += 5;
				this.layoutInfo.width -= 7;
				this.layoutInfo.height -= 5;
			}
			this.frameCount = (byte)(this.frameRef.columns * this.frameRef.rows);
		
		}
		
	}
	
}
