package app.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.ui.search.EmojiTable;

public class CharNode {

	private final static List<CharNode> EMPTY_CHILDREN = Collections.emptyList();

	public final String unicode;
	public List<CharNode> children;
	public CharNode parent;

	public CharNode(String unicode) {
		this.unicode = unicode;
	}

	/**
	 * Reads emojiRows[row][offset] and returns an offset. A multi-char emoji takes the next five
	 * cells as children: offset 10 reads cells 11 to 15 and returns 16, the next cell. Any other
	 * value returns 11. That row needs at least offset + 6 cells.
	 */
	public static int parseNode(String unicode, int row, int offset) {
		final CharNode node = new CharNode(unicode);
		if (EmojiTable.multiCharEmojis.contains(unicode)) {
			final CharNode[] children = new CharNode[5];
			for (int c = 0; c < 5; ++c) {
				final CharNode child = new CharNode(EmojiTable.emojiRows[row][offset + c + 1]);
				child.parent = node;
				children[c] = child;
			}
			// Fixed-size list: children can be replaced but not added or removed.
			node.children = Arrays.asList(children);
			return offset + 6;
		} else {
			node.parent = null;
			// Shared empty list; adding to it throws UnsupportedOperationException.
			node.children = EMPTY_CHILDREN;
			return offset + 1;
		}
	}
}
