final class CollisionMap {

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

	public void addWallFlags(int y, int dir, int x, int type, boolean failSafe) {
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

		if (failSafe) {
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

	public void addBlockedArea(boolean skipCheck, int randBoolean, int randInt, int x, int y, int width) {
		boolean flowFlag = Settings2.flowFlag;
		int blocked = 256;
		if (skipCheck) {
			blocked += 131072;
		}

		if (width == 1 || width == 3) {
			int temp = randBoolean;
			randBoolean = randInt;
			randInt = temp;
		}

		// With the flag set, each loop runs its body once before its bound is first checked.
		int row = x;
		boolean checkRow = !flowFlag;
		while (!checkRow || row < x + randBoolean) {
			checkRow = true;
			if (row >= 0 && row < this.sizeX) {
				int column = y;
				boolean checkColumn = !flowFlag;
				while (!checkColumn || column < y + randInt) {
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

	public void markBridge(int randInt, int x) {
		this.flags[x][randInt] |= 2097152;
	}

	private void setFlag(int randInt, int y, int x) {
		this.flags[randInt][y] |= x;
	}

	public void removeWallFlags(int dir, int type, boolean failSafe, int x, int y) {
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

		if (failSafe) {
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

	public void removeBlockedArea(int width, int randInt, int x, int y, int randBoolean, boolean flag) {
		boolean flowFlag = Settings2.flowFlag;
		int blocked = 256;
		if (flag) {
			blocked += 131072;
		}

		if (width == 1 || width == 3) {
			int temp = randInt;
			randInt = randBoolean;
			randBoolean = temp;
		}

		// With the flag set, each loop runs its body once before its bound is first checked.
		int row = x;
		boolean checkRow = !flowFlag;
		while (!checkRow || row < x + randInt) {
			checkRow = true;
			if (row >= 0 && row < this.sizeX) {
				int column = y;
				boolean checkColumn = !flowFlag;
				while (!checkColumn || column < y + randBoolean) {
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

	private void clearFlag(int x, int randInt, int y) {
		this.flags[randInt][y] &= 16777215 - x;
	}

	public void unmarkBridge(int randInt, int x) {
		this.flags[x][randInt] &= 14680063;
	}

	public boolean canMove(int dstX, int srcX, int srcY, int rotation, int type, int dstY) {
		if (srcX == dstX && srcY == dstY) {
			return true;
		} else {
			if (type == 0) {
				if (rotation == 0) {
					if (srcX == dstX - 1 && srcY == dstY) {
						return true;
					}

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

	public boolean canReachObject(int rot, int impenetrable, int dstY, int dir, int type, int dstX) {
		if (dstX == rot && dstY == impenetrable) {
			return true;
		} else {
			if (dir == 6 || dir == 7) {
				if (dir == 7) {
					type = type + 2 & 3;
				}

				if (type == 0) {
					if (dstX == rot + 1 && dstY == impenetrable && (this.flags[dstX][dstY] & 128) == 0) {
						return true;
					}

					if (dstX == rot && dstY == impenetrable - 1 && (this.flags[dstX][dstY] & 2) == 0) {
						return true;
					}
				} else if (type == 1) {
					if (dstX == rot - 1 && dstY == impenetrable && (this.flags[dstX][dstY] & 8) == 0) {
						return true;
					}

					if (dstX == rot && dstY == impenetrable - 1 && (this.flags[dstX][dstY] & 2) == 0) {
						return true;
					}
				} else if (type == 2) {
					if (dstX == rot - 1 && dstY == impenetrable && (this.flags[dstX][dstY] & 8) == 0) {
						return true;
					}

					if (dstX == rot && dstY == impenetrable + 1 && (this.flags[dstX][dstY] & 32) == 0) {
						return true;
					}
				} else if (type == 3) {
					if (dstX == rot + 1 && dstY == impenetrable && (this.flags[dstX][dstY] & 128) == 0) {
						return true;
					}

					if (dstX == rot && dstY == impenetrable + 1 && (this.flags[dstX][dstY] & 32) == 0) {
						return true;
					}
				}
			}

			if (dir == 8) {
				if (dstX == rot && dstY == impenetrable + 1 && (this.flags[dstX][dstY] & 32) == 0) {
					return true;
				}

				if (dstX == rot && dstY == impenetrable - 1 && (this.flags[dstX][dstY] & 2) == 0) {
					return true;
				}

				if (dstX == rot - 1 && dstY == impenetrable && (this.flags[dstX][dstY] & 8) == 0) {
					return true;
				}

				if (dstX == rot + 1 && dstY == impenetrable && (this.flags[dstX][dstY] & 128) == 0) {
					return true;
				}
			}

			return false;
		}
	}

	public boolean canReachArea(int dstY, int dstX, int srcX, int sizeY, int accessMask, int sizeX, int srcY) {
		int realWidth = dstX + sizeX - 1;
		int realHeight = dstY + sizeY - 1;
		if (srcX >= dstX && srcX <= realWidth && srcY >= dstY && srcY <= realHeight) {
			return true;
		} else if (srcX == dstX - 1 && srcY >= dstY && srcY <= realHeight && (this.flags[srcX][srcY] & 8) == 0 && (accessMask & 8) == 0) {
			return true;
		} else if (srcX == realWidth + 1 && srcY >= dstY && srcY <= realHeight && (this.flags[srcX][srcY] & 128) == 0 && (accessMask & 2) == 0) {
			return true;
		} else if (srcY == dstY - 1 && srcX >= dstX && srcX <= realWidth && (this.flags[srcX][srcY] & 2) == 0 && (accessMask & 4) == 0) {
			return true;
		} else {
			return srcY == realHeight + 1 && srcX >= dstX && srcX <= realWidth && (this.flags[srcX][srcY] & 32) == 0 && (accessMask & 1) == 0;
		}
	}
}
