package net.dorneto.inceptus.model.block;

import net.dorneto.gameutil.Direction;
import net.dorneto.inceptus.util.IIded;

/**
 * One entry of the "blocks" object in /blocks/blocks.json: the block's id, its kind (a
 * BlockKindRegistry key) and its tile index. Direction.O means the block faces no direction.
 */
public class BlockConfig implements IIded<String> {

	private final String id;
	private String kind;
	private int index;
	private Direction direction = Direction.O;

	public BlockConfig(String id) {
		this.id = id;
	}

	@Override
	public String id() {
		return id;
	}

	public String getKind() {
		return kind;
	}

	public void setKind(String kind) {
		this.kind = kind;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public Direction getDirection() {
		return direction;
	}

	public void setDirection(Direction direction) {
		this.direction = direction;
	}

}
