// 人物实体：动画层与状态栈
final class Pawn {
	/**
	 * Static, so it applies to every Pawn; together with boostActive it lets applyPosition move
	 * the effect layer.
	 */
	public static boolean pointerHeld;
	public int kind;
	public int posX;
	public int posY;
	/**
	 * Bit i is set while slot i (0..3) is held by a pawn in state 1, and is shared by all pawns.
	 */
	public static int slotMask;
	private int lastIndex;
	public static boolean boostActive;
	private int slot = -1;
	public byte[] data;
	public static byte[][] frameData;
	public AnimPlayer activeLayer;
	private AnimPlayer mainLayer;
	public AnimPlayer altLayer;
	private AnimPlayer overlayLayer;
	// 特效层
	public AnimPlayer effectLayer;
	/**
	 * Bits used here: 2 active, 8 stopped matching, 0x10 set from the status byte, 32 to the right
	 * of the player, and 0x100, which is tested and cleared.
	 */
	private int flags;
	// 对 Game.skipKind 类型跳过匹配的时间区间
	static long rangeStart;
	static long rangeEnd;
	public static boolean locked;
	private static boolean paused = false;
	/**
	 * A state-2 pawn with flag 0x100 and no free slot waits here until a state-1 pawn yields; a
	 * later waiter overwrites an earlier one.
	 */
	private static Pawn pendingPawn;
	/**
	 * Holds state codes 0, 1, 2 and 11 at indices 1..depth; readBlock's first push lands at index
	 * 1.
	 */
	public final int[] stack = new int[4];
	public int depth;
	private int slotIndex;
	public Pawn(int kind) {
		this.kind = kind;
	}
	/**
	 * Consumes one status byte plus a 28-byte table, so offset 100 returns 129, and ends with
	 * state 2 entered on an empty stack.
	 */
	public final int readBlock(byte[] srcData, int offset) {
		// 读取状态（第一个字节）
		setFlag(0x10, (kind==0?0:srcData[offset]) == 0);
		offset++;
		// 读取 28 字节块
		this.data = new byte[28];
		System.arraycopy(srcData, offset, this.data, 0, this.data.length);
		offset += this.data.length;
		// 初始化动画层
		if (kind == 0) {
			if (this.mainLayer == null) {
				this.mainLayer = new AnimPlayer();
				this.mainLayer.loadDefault(5242884);
				this.mainLayer.setSequence(8);
			}
			if (this.altLayer == null) {
				this.altLayer = new AnimPlayer();
				this.altLayer.loadDefault(5242884);
			}
			this.activeLayer = this.mainLayer;
		}
		// 初始状态
		depth = 0;
		pushState(2);
		return offset;
	}
	/**
	 * Cases 0 and 1 pick existing layers, 3 builds and activates a new overlay, and 4 builds the
	 * effect layer without activating it; every call closes the AnimBank stream.
	 */
	public final void switchLayer(int layer) {
		switch (layer) {
			case 0 : {
				this.activeLayer = this.mainLayer;
				break;
			}
			case 1 : {
				this.activeLayer = this.altLayer;
				break;
			}
			case 3 : {
				this.overlayLayer = new AnimPlayer();
				this.overlayLayer.load(120, null, null, null, 0);
				this.activeLayer = this.overlayLayer;
				break;
			}
			case 4 : {
				this.effectLayer = new AnimPlayer();
				this.effectLayer.loadDefault(4201944);
				break;
			}
		}
		AnimBank.closeStream();
		System.gc();
	}
	public final void releaseOverlays() {
		if (this.overlayLayer != null) {
			this.overlayLayer.release();
			this.overlayLayer = null;
		}
		if (this.effectLayer != null) {
			this.effectLayer.release();
			this.effectLayer = null;
		}
		System.gc();
	}
	public final boolean isOnAltLayer() {
		// True for the alt or overlay layer, and also when activeLayer is null while mainLayer is
		// not.
		return this.activeLayer != this.mainLayer;
	}
	public final void setFlag(int mask, boolean value) {
		if (value) {
			this.flags |= mask;
		} else {
			this.flags &= ~mask;
		}
	}
	public final boolean hasFlag(int mask) {
		return (this.flags & mask) == mask;
	}
	/**
	 * Runs the top state's update before placing the layers, so a state change made during the
	 * update still gets positioned this frame.
	 */
	public final void applyPosition() {
		// 处理栈顶状态
		if (depth < 0) {
			depth = 0;
		}
		dispatchState(depth, stack[depth], 0);
		// 移动对象
		if (this.activeLayer != null) {
			// The player is left where it is while showing a non-main layer.
			if (kind == 0 && isOnAltLayer()) {
			} else {
				// 特效层
				if (pointerHeld || boostActive) {
					if (this.effectLayer != null) {
						this.effectLayer.x = this.posX;
						this.effectLayer.y = this.posY - 20;
					}
				}
				// 角色层
				this.activeLayer.x = this.posX;
				this.activeLayer.y = this.posY + 6;
			}
		}
	}
	/**
	 * Nulling activeLayer when it matches an owned layer stops the last block from releasing that
	 * layer a second time.
	 */
	public final void disposeLayers() {
		if (this.mainLayer != null) {
			if (this.activeLayer == this.mainLayer) {
				this.activeLayer = null;
			}
			this.mainLayer.release();
			this.mainLayer = null;
		}
		if (this.altLayer != null) {
			if (this.activeLayer == this.altLayer) {
				this.activeLayer = null;
			}
			this.altLayer.release();
			this.altLayer = null;
		}
		if (this.overlayLayer != null) {
			if (this.activeLayer == this.overlayLayer) {
				this.activeLayer = null;
			}
			this.overlayLayer.release();
			this.overlayLayer = null;
		}
		if (this.activeLayer != null) {
			this.activeLayer.release();
			this.activeLayer = null;
		}
	}
	public final void pushState(int entry) {
		// Depth is raised before storing, so at most three states fit above index 0.
		this.stack[++this.depth] = entry;
		dispatchState(this.depth, this.stack[this.depth], 2);
	}
	// mode：0 更新，2 进入，3 离开（先离开上层状态）
	private void dispatchState(int level, int entry, int mode) {
		if (level < 0 || level > this.depth) {
			return;
		}
		if (mode == 3) {
			dispatchState(level + 1, this.stack[level + 1], mode);
		}
		switch (this.stack[level]) {
			case 0 : {
				if (mode == 0) {
					// 添加到通用更新列表
					Game.updateList[Game.updateCount++] = this;
					// 栈顶状态且条件满足时压入状态 11
					if (level == this.depth && ((Game.getMapId() > 720 || Game.getMapId() < 720) && !locked)) {
						if (Game.eventData != null && Game.hasResource(2129952)) {
							pushState(11);
						}
					}
				} else if (mode == 2) {
					setFlag(2, true);
				} else if (mode == 3) {
					setFlag(2, false);
				}
				break;
			}
			case 1 : {
				if (mode == 0) {
					// 按类型切换动画序列
					if (this.kind != 0 && this.activeLayer.sequence != 8 + this.kind) {
						this.activeLayer.setSequence(8 + this.kind);
					}
					// 根据与主角的水平位置设置标志 32
					setFlag(32, this.activeLayer.x > Game.player.activeLayer.x);
					// 仅处理栈顶状态
					if (level == this.depth) {
						// This pawn's leave step frees its slot bit, so allocSlot usually gives
						// the waiter that slot; kinds 3 and 9 always get slot 2.
						if (pendingPawn != null && !Game.isKindLocked(this.kind)) {
							// 让出槽位给等待中的角色
							replaceState(2);
							// 设置等待角色的分配索引
							pendingPawn.slotIndex = allocSlot();
							pendingPawn.replaceState(1);
							// 已使用该引用
							pendingPawn = null;
						} else {
							// 未激活时回到等待状态
							if (!hasFlag(2)) {
								replaceState(2);
							} else {
								// When nothing keeps it matching, flag 8 is set and flag 2
								// cleared, so the next update takes the branch that returns it to
								// state 2.
								if (hasFlag(0x100) || (hasFlag(8) || matchesTile(Game.currentLane) || Game.isKindLocked(this.kind))) {
									// 加入更新列表
									Game.updateList[Game.updateCount++] = this;
								}
								else {
									// 不再匹配时标记并停用
									setFlag(8, true);
									setFlag(2, false);
									// 加入更新列表
									Game.updateList[Game.updateCount++] = this;
								}
							}
						}
					}
				} else if (mode == 2) {
					// 创建并加载角色动画层
					this.altLayer = createLayer();
					switchLayer(1);
					// 初始化角色标志值
					setFlag(2, true);
					setFlag(8, false);
					setFlag(64, false);
					// 分配角色槽位
					this.slot = this.slotIndex;
					// Each row of frameData stores x,y pairs per slot; slot 2 reads entries 4 and
					// 5, adding 10 and 44.
					int offset = this.slot << 1;
					// 更新角色坐标
					this.posX = frameData[Game.currentLane][offset] + 10;
					this.posY = frameData[Game.currentLane][offset + 1] + 44;
					if (Game.forcePlace || hasFlag(0x100)) {
						offset = this.slot << 1;
						this.posX = frameData[Game.currentLane][offset] + 10;
						this.posY = frameData[Game.currentLane][offset + 1] + 44;
					}
					// 设置最后一个数据索引
					this.lastIndex = Game.currentLane;
				} else if (mode == 3) {
					// 释放角色槽位
					slotMask &= ~(1 << this.slot);
					// 释放动画层
					disposeLayers();
					// 清除活动状态
					setFlag(0x100, false);
				}
				break;
			}
			case 2 : {
				if (mode == 0) {
					// 栈顶状态且数据匹配时尝试激活
					if (level == this.depth && (hasFlag(0x100) || matchesTile(Game.currentLane))) {
						// 如果这是主角 - 直接进入状态 0
						if (this.kind == 0) {
							// The player needs no slot.
							replaceState(0);
						} else {
							// 只有当主角不在其他层上时
							if (!Game.player.isOnAltLayer()) {
								// 分配槽位值
								int slot;
								if ((slot = allocSlot()) >= 0) {
									// 保留槽位
									this.slotIndex = slot;
									// 转换到分配状态
									replaceState(1);
								} else if (hasFlag(0x100)) {
									// 没有空槽位时等待其他角色让出
									pendingPawn = this;
								}
							}
						}
					}
					// 否则不做任何事，保持等待
				} else if (mode == 2) {
					// 禁用活动状态
					setFlag(2, false);
				}
				break;
			}
			case 11 : {
				if (mode == 0) {
					// 添加到通用更新列表
					Game.updateList[Game.updateCount++] = this;
				} else if (mode == 2) {
					// 通知状态 11
					Game.notifyState(11);
				}
				break;
			}
		}
	}
	/**
	 * Drops the top without running its leave step; a negative depth is clamped back to 0 by
	 * applyPosition.
	 */
	public final void popState(boolean changeScene) {
		this.depth--;
	}
	// 替换栈顶状态
	private void replaceState(int entry) {
		// The old top and anything above it leave before the new entry is stored and entered.
		dispatchState(this.depth, this.stack[this.depth], 3);
		this.stack[this.depth] = entry;
		dispatchState(this.depth, this.stack[this.depth], 2);
	}
	/**
	 * With mask 0b0101 this returns 1 and leaves 0b0111, and it returns -1 once all four bits are
	 * set. Kinds 9 and 3 take slot 2 whether or not it is already held.
	 */
	private int allocSlot() {
		if (this.kind == 9) {
			slotMask |= 4;
			return 2;
		}
		if (this.kind == 3) {
			slotMask |= 4;
			return 2;
		}
		for (int i = 0; i < 4; i++) {
			if ((slotMask & 1 << i) == 0) {
				slotMask |= 1 << i;
				return i;
			}
		}
		return -1;
	}
	private boolean matchesTile(int lane) {
		// 在指定时间区间内跳过该类型
		if (Game.skipKind == this.kind && (Game.currentTime >= rangeStart && Game.currentTime < rangeEnd)) {
			return false;
		}
		// 按两个时间字段计算数据索引
		// 检查值是否与数据匹配
		byte val;
		// The table has 7 rows of 4: fields 3 and 14 give (2<<2)+14/6 = 10. The value -2 matches
		// any lane.
		if ((val = this.data[((Game.getTimeField(0L, 7) - 1) << 2) + Game.getTimeField(0L, 11) / 6]) == lane || val == -2) {
			return true;
		}
		return false;
	}
	public final int currentTile() {
		int row = Game.getTimeField(0L, 7) - 1;
		int col = Game.getTimeField(0L, 11);
		// While active, the lane recorded on entering state 1 is returned instead of the table
		// value.
		if (hasFlag(2)) {
			return this.lastIndex;
		}
		return this.data[(row << 2) + col / 6];
	}
	/**
	 * The value is cut to a byte; -2 makes every entry match any lane.
	 */
	public final void fillData(int value) {
		for (int i = 0; i < this.data.length; i++) {
			this.data[i] = (byte) value;
		}
	}
	public final AnimPlayer createLayer() {
		return new AnimPlayer(5242884);
	}
}
