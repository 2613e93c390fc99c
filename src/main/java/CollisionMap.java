/**
 * Keeps a 104 by 104 grid of per-tile bit flags and answers movement and reach questions against
 * it. Callers add and remove walls, blocked areas and a bridge bit through the mutators, which OR
 * bits in with setFlag and mask them out with clearFlag, and canMove, canReachObject and
 * canReachArea read the same grid. Walls mark both sides: the tile holding the wall and the
 * neighbour it faces each get a bit, so each test only has to read the tile being moved from.
 * Projectile-blocking variants use the movement bits shifted left by nine, so 128 becomes 65536.
 */
final class CollisionMap {

	/**
	 * Indexed as flags[x][y]; public, so callers can read or write cells directly.
	 */
	public final int[][] flags;
	private final int sizeX;
	private final int sizeY;

	public CollisionMap() {
		this.sizeX = 104;
		this.sizeY = 104;
		this.flags = new int[this.sizeX][this.sizeY];
		this.reset();
	}

	public void reset() {
		for (int x = 0; x < this.sizeX; x++) {
			for (int y = 0; y < this.sizeY; y++) {
				// Border cells get every bit below 2^24 (16777215), which includes all wall, block
				// and bridge bits used in this class; interior cells get only bit 24 (16777216).
				if (x == 0 || y == 0 || x == this.sizeX - 1 || y == this.sizeY - 1)
				{
					this.flags[x][y] = 16777215;
				} else
				{
					this.flags[x][y] = 16777216;
				}
			}
		}

	}

	/**
	 * Parameters arrive as y before x. Type 0 marks one edge shared with an orthogonal neighbour,
	 * types 1 and 3 mark a diagonal neighbour, and type 2 marks two edges; any other type, or a
	 * dir outside 0..3, sets nothing.
	 */
	public void addWallFlags(int y, int dir, int x, int type, boolean blocksProjectiles) {
		// Worked pair for dir 0: bit 128 on (x,y) and bit 8 on (x-1,y); dir 2 uses the same two
		// bits facing the other way, so the wall reads as blocking from both tiles.
		if (type == 0) {
			if (dir == 0) {
				this.setFlag(x, y, 128);
				this.setFlag(x - 1, y, 8);
			}

			if (dir == 1) {
				this.setFlag(x, y, 2);
				this.setFlag(x, y + 1, 32);
			}

			if (dir == 2) {
				this.setFlag(x, y, 8);
				this.setFlag(x + 1, y, 128);
			}

			if (dir == 3) {
				this.setFlag(x, y, 32);
				this.setFlag(x, y - 1, 2);
			}
		}

		if (type == 1 || type == 3) {
			if (dir == 0) {
				this.setFlag(x, y, 1);
				this.setFlag(x - 1, y + 1, 16);
			}

			if (dir == 1) {
				this.setFlag(x, y, 4);
				this.setFlag(x + 1, y + 1, 64);
			}

			if (dir == 2) {
				this.setFlag(x, y, 16);
				this.setFlag(x + 1, y - 1, 1);
			}

			if (dir == 3) {
				this.setFlag(x, y, 64);
				this.setFlag(x - 1, y - 1, 4);
			}
		}

		// Each direction is the union of two type 0 directions: dir 0 gives 130 = 128 | 2 (type 0
		// dirs 0 and 1) plus both neighbour bits, dir 1 gives 10 = 8 | 2, dir 2 gives 40 = 32 | 8
		// and dir 3 gives 160 = 128 | 32.
		if (type == 2) {
			if (dir == 0) {
				this.setFlag(x, y, 130);
				this.setFlag(x - 1, y, 8);
				this.setFlag(x, y + 1, 32);
			}

			if (dir == 1) {
				this.setFlag(x, y, 10);
				this.setFlag(x, y + 1, 32);
				this.setFlag(x + 1, y, 128);
			}

			if (dir == 2) {
				this.setFlag(x, y, 40);
				this.setFlag(x + 1, y, 128);
				this.setFlag(x, y - 1, 2);
			}

			if (dir == 3) {
				this.setFlag(x, y, 160);
				this.setFlag(x, y - 1, 2);
				this.setFlag(x - 1, y, 8);
			}
		}

		// Adds a second layer with the same geometry, each bit being the movement bit times 512:
		// 128 becomes 65536, 8 becomes 4096, 2 becomes 1024 and corner 130 becomes 66560.
		if (blocksProjectiles) {
			if (type == 0) {
				if (dir == 0) {
					this.setFlag(x, y, 65536);
					this.setFlag(x - 1, y, 4096);
				}

				if (dir == 1) {
					this.setFlag(x, y, 1024);
					this.setFlag(x, y + 1, 16384);
				}

				if (dir == 2) {
					this.setFlag(x, y, 4096);
					this.setFlag(x + 1, y, 65536);
				}

				if (dir == 3) {
					this.setFlag(x, y, 16384);
					this.setFlag(x, y - 1, 1024);
				}
			}

			if (type == 1 || type == 3) {
				if (dir == 0) {
					this.setFlag(x, y, 512);
					this.setFlag(x - 1, y + 1, 8192);
				}

				if (dir == 1) {
					this.setFlag(x, y, 2048);
					this.setFlag(x + 1, y + 1, 32768);
				}

				if (dir == 2) {
					this.setFlag(x, y, 8192);
					this.setFlag(x + 1, y - 1, 512);
				}

				if (dir == 3) {
					this.setFlag(x, y, 32768);
					this.setFlag(x - 1, y - 1, 2048);
				}
			}

			if (type == 2) {
				if (dir == 0) {
					this.setFlag(x, y, 66560);
					this.setFlag(x - 1, y, 4096);
					this.setFlag(x, y + 1, 16384);
				}

				if (dir == 1) {
					this.setFlag(x, y, 5120);
					this.setFlag(x, y + 1, 16384);
					this.setFlag(x + 1, y, 65536);
				}

				if (dir == 2) {
					this.setFlag(x, y, 20480);
					this.setFlag(x + 1, y, 65536);
					this.setFlag(x, y - 1, 1024);
				}

				if (dir == 3) {
					this.setFlag(x, y, 81920);
					this.setFlag(x, y - 1, 1024);
					this.setFlag(x - 1, y, 4096);
				}
			}
		}

	}

	/**
	 * Marks each cell of a sizeX by sizeY footprint starting at (x,y) with bit 256, plus 131072
	 * (256 << 9) when projectiles are blocked.
	 */
	public void addBlockedArea(boolean blocksProjectiles, int sizeX, int sizeY, int x, int y, int rotation) {
		boolean flowFlag = Settings2.flowFlag;
		int blocked = 256;
		if (blocksProjectiles) {
			blocked += 131072;
		}

		// Rotations 1 and 3 turn the footprint a quarter, so the extents swap: a 2 by 3 object at
		// rotation 1 covers 3 cells in x and 2 in y.
		if (rotation == 1 || rotation == 3) {
			int temp = sizeX;
			sizeX = sizeY;
			sizeY = temp;
		}

		// With the flag set, each loop runs its body once before its bound is first checked.
		int row = x;
		// With flowFlag set and sizeX 0, the column at x is still visited once.
		boolean checkRow = !flowFlag;
		while (!checkRow || row < x + sizeX) {
			checkRow = true;
			// Clipping on each axis lets a footprint that straddles the grid edge mark only its
			// in-grid part instead of throwing.
			if (row >= 0 && row < this.sizeX) {
				int column = y;
				boolean checkColumn = !flowFlag;
				while (!checkColumn || column < y + sizeY) {
					checkColumn = true;
					if (column >= 0 && column < this.sizeY) {
						this.setFlag(row, column, blocked);
					}
					column++;
				}
			}
			row++;
		}

	}

	/**
	 * Sets bit 2097152 (1 << 21) on one cell; arguments come as y then x, with no range check.
	 */
	public void markBridge(int y, int x) {
		this.flags[x][y] |= 2097152;
	}

	/**
	 * Neighbour coordinates such as x - 1 are not range-checked, so they must lie in 0..103 or an
	 * ArrayIndexOutOfBoundsException is thrown.
	 */
	private void setFlag(int x, int y, int flag) {
		this.flags[x][y] |= flag;
	}

	/**
	 * Argument order differs from addWallFlags (dir, type, blocksProjectiles, x, y); each branch
	 * clears, on the same cells, the bits that the matching add branch sets.
	 */
	public void removeWallFlags(int dir, int type, boolean blocksProjectiles, int x, int y) {
		if (type == 0) {
			if (dir == 0) {
				this.clearFlag(128, x, y);
				this.clearFlag(8, x - 1, y);
			}

			if (dir == 1) {
				this.clearFlag(2, x, y);
				this.clearFlag(32, x, y + 1);
			}

			if (dir == 2) {
				this.clearFlag(8, x, y);
				this.clearFlag(128, x + 1, y);
			}

			if (dir == 3) {
				this.clearFlag(32, x, y);
				this.clearFlag(2, x, y - 1);
			}
		}

		if (type == 1 || type == 3) {
			if (dir == 0) {
				this.clearFlag(1, x, y);
				this.clearFlag(16, x - 1, y + 1);
			}

			if (dir == 1) {
				this.clearFlag(4, x, y);
				this.clearFlag(64, x + 1, y + 1);
			}

			if (dir == 2) {
				this.clearFlag(16, x, y);
				this.clearFlag(1, x + 1, y - 1);
			}

			if (dir == 3) {
				this.clearFlag(64, x, y);
				this.clearFlag(4, x - 1, y - 1);
			}
		}

		if (type == 2) {
			if (dir == 0) {
				this.clearFlag(130, x, y);
				this.clearFlag(8, x - 1, y);
				this.clearFlag(32, x, y + 1);
			}

			if (dir == 1) {
				this.clearFlag(10, x, y);
				this.clearFlag(32, x, y + 1);
				this.clearFlag(128, x + 1, y);
			}

			if (dir == 2) {
				this.clearFlag(40, x, y);
				this.clearFlag(128, x + 1, y);
				this.clearFlag(2, x, y - 1);
			}

			if (dir == 3) {
				this.clearFlag(160, x, y);
				this.clearFlag(2, x, y - 1);
				this.clearFlag(8, x - 1, y);
			}
		}

		if (blocksProjectiles) {
			if (type == 0) {
				if (dir == 0) {
					this.clearFlag(65536, x, y);
					this.clearFlag(4096, x - 1, y);
				}

				if (dir == 1) {
					this.clearFlag(1024, x, y);
					this.clearFlag(16384, x, y + 1);
				}

				if (dir == 2) {
					this.clearFlag(4096, x, y);
					this.clearFlag(65536, x + 1, y);
				}

				if (dir == 3) {
					this.clearFlag(16384, x, y);
					this.clearFlag(1024, x, y - 1);
				}
			}

			if (type == 1 || type == 3) {
				if (dir == 0) {
					this.clearFlag(512, x, y);
					this.clearFlag(8192, x - 1, y + 1);
				}

				if (dir == 1) {
					this.clearFlag(2048, x, y);
					this.clearFlag(32768, x + 1, y + 1);
				}

				if (dir == 2) {
					this.clearFlag(8192, x, y);
					this.clearFlag(512, x + 1, y - 1);
				}

				if (dir == 3) {
					this.clearFlag(32768, x, y);
					this.clearFlag(2048, x - 1, y - 1);
				}
			}

			if (type == 2) {
				if (dir == 0) {
					this.clearFlag(66560, x, y);
					this.clearFlag(4096, x - 1, y);
					this.clearFlag(16384, x, y + 1);
				}

				if (dir == 1) {
					this.clearFlag(5120, x, y);
					this.clearFlag(16384, x, y + 1);
					this.clearFlag(65536, x + 1, y);
				}

				if (dir == 2) {
					this.clearFlag(20480, x, y);
					this.clearFlag(65536, x + 1, y);
					this.clearFlag(1024, x, y - 1);
				}

				if (dir == 3) {
					this.clearFlag(81920, x, y);
					this.clearFlag(1024, x, y - 1);
					this.clearFlag(4096, x - 1, y);
				}
			}
		}

	}

	/**
	 * Argument order differs from addBlockedArea (rotation first, sizeY fifth); with equal inputs
	 * and the same Settings2.flowFlag, the rotation swap, footprint and clipping visit the same
	 * cells.
	 */
	public void removeBlockedArea(int rotation, int sizeX, int x, int y, int sizeY, boolean blocksProjectiles) {
		boolean flowFlag = Settings2.flowFlag;
		int blocked = 256;
		if (blocksProjectiles) {
			blocked += 131072;
		}

		if (rotation == 1 || rotation == 3) {
			int temp = sizeX;
			sizeX = sizeY;
			sizeY = temp;
		}

		// With the flag set, each loop runs its body once before its bound is first checked.
		int row = x;
		boolean checkRow = !flowFlag;
		while (!checkRow || row < x + sizeX) {
			checkRow = true;
			if (row >= 0 && row < this.sizeX) {
				int column = y;
				boolean checkColumn = !flowFlag;
				while (!checkColumn || column < y + sizeY) {
					checkColumn = true;
					if (column >= 0 && column < this.sizeY) {
						this.clearFlag(blocked, row, column);
					}
					column++;
				}
			}
			row++;
		}

	}

	/**
	 * The mask 16777215 - flag keeps bits 0..23 except those in flag and drops every bit from 24
	 * up; for flag 8 the mask is 16777207.
	 */
	private void clearFlag(int flag, int x, int y) {
		this.flags[x][y] &= 16777215 - flag;
	}

	/**
	 * 14680063 is 16777215 - 2097152, so this clears the bit markBridge sets and, like clearFlag,
	 * every bit from 24 up.
	 */
	public void unmarkBridge(int y, int x) {
		this.flags[x][y] &= 14680063;
	}

	/**
	 * Tells whether src reaches an object at dst of the given type and rotation; standing on dst
	 * counts. Otherwise src must be an orthogonal neighbour: some sides pass outright, depending
	 * on type and rotation, and the rest pass only if the src tile lacks the masked bits. Types
	 * other than 0, 2 and 9 succeed only on the same tile.
	 */
	public boolean canMove(int dstX, int srcX, int srcY, int rotation, int type, int dstY) {
		if (srcX == dstX && srcY == dstY) {
			return true;
		} else {
			if (type == 0) {
				if (rotation == 0) {
					if (srcX == dstX - 1 && srcY == dstY) {
						return true;
					}

					// Each mask combines the wall bit on the side facing dst with 256 and the
					// shared bits 0x1280000; 0x1280120 holds 32, the bit addWallFlags gives a tile
					// whose wall lies toward lower y, where dst sits from this src.
					if (srcX == dstX && srcY == dstY + 1 && (this.flags[srcX][srcY] & 0x1280120) == 0) {
						return true;
					}

					if (srcX == dstX && srcY == dstY - 1 && (this.flags[srcX][srcY] & 0x1280102) == 0) {
						return true;
					}
				} else if (rotation == 1) {
					if (srcX == dstX && srcY == dstY + 1) {
						return true;
					}

					if (srcX == dstX - 1 && srcY == dstY && (this.flags[srcX][srcY] & 0x1280108) == 0) {
						return true;
					}

					if (srcX == dstX + 1 && srcY == dstY && (this.flags[srcX][srcY] & 0x1280180) == 0) {
						return true;
					}
				} else if (rotation == 2) {
					if (srcX == dstX + 1 && srcY == dstY) {
						return true;
					}

					if (srcX == dstX && srcY == dstY + 1 && (this.flags[srcX][srcY] & 0x1280120) == 0) {
						return true;
					}

					if (srcX == dstX && srcY == dstY - 1 && (this.flags[srcX][srcY] & 0x1280102) == 0) {
						return true;
					}
				} else if (rotation == 3) {
					if (srcX == dstX && srcY == dstY - 1) {
						return true;
					}

					if (srcX == dstX - 1 && srcY == dstY && (this.flags[srcX][srcY] & 0x1280108) == 0) {
						return true;
					}

					if (srcX == dstX + 1 && srcY == dstY && (this.flags[srcX][srcY] & 0x1280180) == 0) {
						return true;
					}
				}
			}

			if (type == 2) {
				if (rotation == 0) {
					if (srcX == dstX - 1 && srcY == dstY) {
						return true;
					}

					if (srcX == dstX && srcY == dstY + 1) {
						return true;
					}

					if (srcX == dstX + 1 && srcY == dstY && (this.flags[srcX][srcY] & 0x1280180) == 0) {
						return true;
					}

					if (srcX == dstX && srcY == dstY - 1 && (this.flags[srcX][srcY] & 0x1280102) == 0) {
						return true;
					}
				} else if (rotation == 1) {
					if (srcX == dstX - 1 && srcY == dstY && (this.flags[srcX][srcY] & 0x1280108) == 0) {
						return true;
					}

					if (srcX == dstX && srcY == dstY + 1) {
						return true;
					}

					if (srcX == dstX + 1 && srcY == dstY) {
						return true;
					}

					if (srcX == dstX && srcY == dstY - 1 && (this.flags[srcX][srcY] & 0x1280102) == 0) {
						return true;
					}
				} else if (rotation == 2) {
					if (srcX == dstX - 1 && srcY == dstY && (this.flags[srcX][srcY] & 0x1280108) == 0) {
						return true;
					}

					if (srcX == dstX && srcY == dstY + 1 && (this.flags[srcX][srcY] & 0x1280120) == 0) {
						return true;
					}

					if (srcX == dstX + 1 && srcY == dstY) {
						return true;
					}

					if (srcX == dstX && srcY == dstY - 1) {
						return true;
					}
				} else if (rotation == 3) {
					if (srcX == dstX - 1 && srcY == dstY) {
						return true;
					}

					if (srcX == dstX && srcY == dstY + 1 && (this.flags[srcX][srcY] & 0x1280120) == 0) {
						return true;
					}

					if (srcX == dstX + 1 && srcY == dstY && (this.flags[srcX][srcY] & 0x1280180) == 0) {
						return true;
					}

					if (srcX == dstX && srcY == dstY - 1) {
						return true;
					}
				}
			}

			// Only the wall bit facing dst is tested here, without 256 or the higher bits.
			if (type == 9) {
				if (srcX == dstX && srcY == dstY + 1 && (this.flags[srcX][srcY] & 32) == 0) {
					return true;
				}

				if (srcX == dstX && srcY == dstY - 1 && (this.flags[srcX][srcY] & 2) == 0) {
					return true;
				}

				if (srcX == dstX - 1 && srcY == dstY && (this.flags[srcX][srcY] & 8) == 0) {
					return true;
				}

				if (srcX == dstX + 1 && srcY == dstY && (this.flags[srcX][srcY] & 128) == 0) {
					return true;
				}
			}

			return false;
		}
	}

	/**
	 * Works like canMove for object types 6, 7 and 8, with its own argument order; only the src
	 * tile's wall bit facing dst is read.
	 */
	public boolean canReachObject(int dstX, int dstY, int srcY, int type, int rotation, int srcX) {
		if (srcX == dstX && srcY == dstY) {
			return true;
		} else {
			if (type == 6 || type == 7) {
				if (type == 7) {
					// Since + binds tighter than &, this is (rotation + 2) & 3, turning type 7
					// half way onto type 6's cases; rotation 3 becomes 1.
					rotation = rotation + 2 & 3;
				}

				if (rotation == 0) {
					if (srcX == dstX + 1 && srcY == dstY && (this.flags[srcX][srcY] & 128) == 0) {
						return true;
					}

					if (srcX == dstX && srcY == dstY - 1 && (this.flags[srcX][srcY] & 2) == 0) {
						return true;
					}
				} else if (rotation == 1) {
					if (srcX == dstX - 1 && srcY == dstY && (this.flags[srcX][srcY] & 8) == 0) {
						return true;
					}

					if (srcX == dstX && srcY == dstY - 1 && (this.flags[srcX][srcY] & 2) == 0) {
						return true;
					}
				} else if (rotation == 2) {
					if (srcX == dstX - 1 && srcY == dstY && (this.flags[srcX][srcY] & 8) == 0) {
						return true;
					}

					if (srcX == dstX && srcY == dstY + 1 && (this.flags[srcX][srcY] & 32) == 0) {
						return true;
					}
				} else if (rotation == 3) {
					if (srcX == dstX + 1 && srcY == dstY && (this.flags[srcX][srcY] & 128) == 0) {
						return true;
					}

					if (srcX == dstX && srcY == dstY + 1 && (this.flags[srcX][srcY] & 32) == 0) {
						return true;
					}
				}
			}

			// Reachable from any of the four orthogonal neighbours unless src carries a wall
			// facing dst.
			if (type == 8) {
				if (srcX == dstX && srcY == dstY + 1 && (this.flags[srcX][srcY] & 32) == 0) {
					return true;
				}

				if (srcX == dstX && srcY == dstY - 1 && (this.flags[srcX][srcY] & 2) == 0) {
					return true;
				}

				if (srcX == dstX - 1 && srcY == dstY && (this.flags[srcX][srcY] & 8) == 0) {
					return true;
				}

				if (srcX == dstX + 1 && srcY == dstY && (this.flags[srcX][srcY] & 128) == 0) {
					return true;
				}
			}

			return false;
		}
	}

	/**
	 * Tests reach to a sizeX by sizeY rectangle whose low corner is (dstX,dstY); being inside
	 * counts. Otherwise src must sit just outside one side, within the rectangle's span on the
	 * other axis, with no wall on src facing it and that side's accessMask bit clear: west 8, east
	 * 2, lower y 4, upper y 1. Diagonal corner cells never qualify.
	 */
	public boolean canReachArea(int dstY, int dstX, int srcX, int sizeY, int accessMask, int sizeX, int srcY) {
		// Bounds are inclusive: dstX 10 with sizeX 2 gives maxX 11, so x 9 is the west neighbour
		// column and x 12 the east one.
		int maxX = dstX + sizeX - 1;
		int maxY = dstY + sizeY - 1;
		if (srcX >= dstX && srcX <= maxX && srcY >= dstY && srcY <= maxY) {
			return true;
		} else if (srcX == dstX - 1 && srcY >= dstY && srcY <= maxY && (this.flags[srcX][srcY] & 8) == 0 && (accessMask & 8) == 0) {
			return true;
		} else if (srcX == maxX + 1 && srcY >= dstY && srcY <= maxY && (this.flags[srcX][srcY] & 128) == 0 && (accessMask & 2) == 0) {
			return true;
		} else if (srcY == dstY - 1 && srcX >= dstX && srcX <= maxX && (this.flags[srcX][srcY] & 2) == 0 && (accessMask & 4) == 0) {
			return true;
		} else {
			return srcY == maxY + 1 && srcX >= dstX && srcX <= maxX && (this.flags[srcX][srcY] & 32) == 0 && (accessMask & 1) == 0;
		}
	}
}
