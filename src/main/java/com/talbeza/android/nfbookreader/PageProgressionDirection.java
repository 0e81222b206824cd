/*
 * Maps a book's reading direction onto screen directions. Each constant stores its physical
 * forward direction and derives its backward one with reverse, so conversion with LogicalDirection
 * works both ways. For RIGHT_TO_LEFT, FORWARD is LEFT and BACKWARD is RIGHT.
 */
package com.talbeza.android.nfbookreader;

/**
 * ページの進行方向を表す列挙型。
 */
public enum PageProgressionDirection {
    /** 左から右へ向かう */
	LEFT_TO_RIGHT(PhysicalDirection.RIGHT),
    /** 右から左へ向かう */
	RIGHT_TO_LEFT(PhysicalDirection.LEFT),
    /** 上から下へ向かう */
	TOP_TO_BOTTOM(PhysicalDirection.DOWN);

    /** 進行方向 */
	public final PhysicalDirection forwardDirection;
    /** 進行方向の逆方向 */
	public final PhysicalDirection backwardDirection;

    /**
     * コンストラクタ。
     * 
     * @param forward 進行方向 
     */
	PageProgressionDirection(PhysicalDirection forward) {
		this.forwardDirection = forward;
		this.backwardDirection = forward.reverse();
	}

    /**
     * 論理方向を物理方向に変換する。
     * 
     * @param direction 論理方向
     * @return 物理方向
     */
	public PhysicalDirection toPhysicalDirection(LogicalDirection direction) {
		switch (direction) {
		case FORWARD:  return forwardDirection;
		case BACKWARD: return backwardDirection;
		default: throw new AssertionError(); // 全ての場合は記述済み
	    }
	}

    /**
     * 物理方向を論理方向に変換する。
     * 
     * @param pd 物理方向
     * @return 論理方向。進行方向にもその逆方向にも当たらない場合はnull
     */
	public LogicalDirection toLogicalDirection(PhysicalDirection pd) {
		// A direction on the other axis yields null, for example UP when reading LEFT_TO_RIGHT.
		return (pd == forwardDirection)  ? LogicalDirection.FORWARD:
		        ((pd == backwardDirection) ? LogicalDirection.BACKWARD:
		        	null);
	}

    /**
     * ページの進行方向が水平方向であるか否か。
     * 
     * @return 水平方向であればtrue、そうでなければfalse
     */
	public boolean isHorizontal() {
		// The backward direction is the reverse of the forward one, and reverse keeps the axis, so
		// both always agree.
		assert forwardDirection.isHorizontal == backwardDirection.isHorizontal;
		return forwardDirection.isHorizontal;
	}
}
