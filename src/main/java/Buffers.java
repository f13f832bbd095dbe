/**
 * Holds a zero 3-byte header, a zero 3x3 grid, and flags with only entry 0 set.
 */
final class Buffers
{
	public byte[] header;
	public byte[][] grid;
	public byte[] flags;

	Buffers()
	{
		this.header = new byte[]{0, 0, 0};
		this.grid = new byte[][]{{0, 0, 0}, {0, 0, 0}, {0, 0, 0}};
		this.flags = new byte[]{1, 0, 0, 0, 0, 0, 0, 0};
	}
}
