package core;

import util.Piece;

/**
 * Doubly linked list of pieces, linked through Piece.prev and Piece.next.
 * New and touched pieces go to the tail, so the least recently used piece
 * stays at the head.
 */
public class DbList
{
	private Piece head;
	private Piece tail;
	private int length;

	public synchronized void addNode(Piece piece)
	{
		piece.prev = tail;
		piece.next = null;
		if (tail != null)
			tail.next = piece;
		else
			head = piece;
		tail = piece;
		length++;
	}

	public synchronized void removeNode(Piece piece)
	{
		if (piece == null || (piece != head && piece.prev == null))
			return; // not in this list
		if (piece.prev != null)
			piece.prev.next = piece.next;
		else
			head = piece.next;
		if (piece.next != null)
			piece.next.prev = piece.prev;
		else
			tail = piece.prev;
		piece.prev = null;
		piece.next = null;
		length--;
	}

	public synchronized Piece getHeadPiece()
	{
		return head;
	}

	public synchronized Piece rmvHeadPiece()
	{
		Piece piece = head;
		removeNode(piece);
		return piece;
	}

	// move the piece to the tail: it is now the most recently used
	public synchronized void touchNode(Piece piece)
	{
		if (piece == null || piece == tail || (piece != head && piece.prev == null))
			return;
		removeNode(piece);
		addNode(piece);
	}

	public synchronized int getLength()
	{
		return length;
	}

	public synchronized void printList()
	{
		for (Piece p = head; p != null; p = p.next)
			System.out.println(p);
	}
}
