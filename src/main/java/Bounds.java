class Bounds
{

	int x;
	int y;
	int width;
	int height;

	Bounds()
	{
	}

	Bounds(Bounds source)
	{
		copyFrom(source);
	}

	Bounds(int x, int y, int width, int height)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	int right()
	{
		return this.x + this.width;
	}

	int bottom()
	{
		return this.y + this.height;
	}

	//Middle column of a box wider than a tile, between its two corners
	int centerX()
	{
		return this.x + this.width / 2;
	}

	//Middle row of a box taller than a tile, between its two corners
	int centerY()
	{
		return this.y + this.height / 2;
	}

	boolean overlaps(Bounds other)
	{
		// Strict comparisons, so boxes that only share an edge do not overlap: x 0 width 10 ends
		// at 10, and a box starting at x 10 gives 10 < 10, false.
		return this.x < other.right() && other.x < right() && this.y < other.bottom() && other.y < bottom();
	}

	//Which edges of this box lie inside the other box: 1 left, 2 top, 4 right, 8 bottom
	int overlapMask(Bounds other)
	{
		// Boxes that do not overlap give 0 even where their edges line up. A box inside the other,
		// or equal to it, gives 15.
		if (!overlaps(other))
		{
			return 0;
		}
		int mask = 0;
		if (this.x >= other.x)
		{
			mask |= 1;
		}
		if (this.y >= other.y)
		{
			mask |= 2;
		}
		if (right() <= other.right())
		{
			mask |= 4;
		}
		if (bottom() <= other.bottom())
		{
			mask |= 8;
		}
		return mask;
	}

	void copyFrom(Bounds source)
	{
		this.x = source.x;
		this.y = source.y;
		this.width = source.width;
		this.height = source.height;
	}

	void moveBy(int dx, int dy)
	{
		this.x += dx;
		this.y += dy;
	}

	void setPosition(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

}
