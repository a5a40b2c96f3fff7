/*
 * Preallocates a fixed number of Piece buffers, bounded by a memory cap, and hands them out from a
 * free list while tracking issued ones on a busy list. When the free list is empty, a busy piece
 * that is idle and has an owning BufMgr is taken back from that BufMgr and reused. Returned pieces
 * go back to the free list. The shared instance is stored through setInstance and read through
 * getInstance.
 */
package core;

import util.Piece;

public class PiecePool
{
	public static final int BUFFER_PIECE_NUM = -1;

	private DbList busyList;
	private DbList freeList;

	private double total_nmbr_pieces;

	private static PiecePool singleton = null;

	public static PiecePool getInstance(){
		return singleton;
	}

	public static void setInstance (PiecePool p){
		singleton = p;
	}

	public PiecePool(Configuration cfg)
	{
		// The cap is the configured megabytes times 1000000, limited to half the JVM maximum heap.
		// A 200 MB setting with a 256 MiB heap gives 134217728 bytes, which is then divided by
		// Piece.UNIT_PIECE_SIZE.
		long maxMem = cfg.getInteger(Configuration.MAX_MEM_IN_MB) * 1000000L;
		int jvm_mem = (int) (Runtime.getRuntime().maxMemory()*0.5);
		if (maxMem > jvm_mem) maxMem = jvm_mem;

		//Get the total number of pieces supported by pieceBuf
		total_nmbr_pieces = Math.floor(maxMem / Piece.UNIT_PIECE_SIZE);

		busyList = new DbList();
		freeList = new DbList();
		//Allocate and insert all pieces into the freeList
		Piece newPiece;
		for (int i = 0; i < total_nmbr_pieces; i++)
		{
			newPiece = new Piece();
			freeList.addNode(newPiece);
		}
	}

	/**
	 * Pieces from this overload are owned by bufMgr and sized for their position in that file. The
	 * other overload leaves the owner null, so the reclaim search passes over its pieces while it
	 * can advance.
	 */
	public synchronized Piece getPiece(int number, int pieceSize, BufMgr bufMgr)
	{
		Piece msgPiece = null;

		if (freeList.getLength() <= 0)
		{
			//Go through busyList until a piece is found that is not in use
			//and belongs to a BufMgr, or the end of the list is reached.
			msgPiece = busyList.getHeadPiece();
			// Stops at the first busy piece that is idle and owned, or at the tail of the list.
			while ( (msgPiece.isInUse()||msgPiece.getBufMgr()==null) && msgPiece.next != null )
				msgPiece = msgPiece.next;

			busyList.removeNode(msgPiece);

			if (msgPiece.getBufMgr() != null)
			{
				// Waits on the owning BufMgr's monitor until the piece is idle, so progress
				// depends on a notify on that BufMgr.
				synchronized(msgPiece.getBufMgr())
				{
					//Wait until the piece is no longer in use before freeing it
					while(msgPiece.isInUse()) try { msgPiece.getBufMgr().wait(); } catch(InterruptedException e){}

					msgPiece.getBufMgr().freePiece(msgPiece);
				}
			}
			else
			{
				System.out.println("This is very bad (1) , I got a piece with null bufMgr: " + msgPiece);
			}
			msgPiece.setPieceInfo(number, pieceSize, Piece.getPieceSize(number, pieceSize, bufMgr.getLength(), Piece.getNumberPieces(pieceSize, bufMgr.getLength())));
		}
		else
		{
			msgPiece = freeList.rmvHeadPiece();
			msgPiece.setPieceInfo(number, pieceSize, Piece.getPieceSize(number,pieceSize, bufMgr.getLength(),Piece.getNumberPieces(pieceSize, bufMgr.getLength())));
		}

		if(null != msgPiece)
		{
			msgPiece.setBufMgr(bufMgr);
			busyList.addNode(msgPiece);
			msgPiece.incInUse();
		}

		return msgPiece;
	}

	/**
	 * Same as the owned overload, but it takes the data size directly and returns a piece with no
	 * owner.
	 */
	public synchronized Piece getPiece (int number, int pieceSize, int dataSize)
	{
		Piece msgPiece = null;
		if (freeList.getLength() <= 0)
		{
			msgPiece = busyList.getHeadPiece();
			while ((msgPiece.isInUse() || msgPiece.getBufMgr() == null) && msgPiece.next != null)
				msgPiece = msgPiece.next;

			busyList.removeNode(msgPiece);
			if (msgPiece.getBufMgr() != null)
			{
				synchronized (msgPiece.getBufMgr())
				{
					while (msgPiece.isInUse())
						try {msgPiece.getBufMgr().wait();} catch (InterruptedException e) {}
					msgPiece.getBufMgr().freePiece(msgPiece);
				}
			}
			else
			{
				System.out.println("This is very bad (2) , I got a piece with null bufMgr: " + msgPiece);
			}
			msgPiece.setPieceInfo(number, pieceSize, dataSize);
		}
		else
		{
			msgPiece=freeList.rmvHeadPiece();
			msgPiece.setPieceInfo(number, pieceSize, dataSize);
		}

		if (msgPiece != null)
		{
			msgPiece.setBufMgr(null);
			busyList.addNode(msgPiece);
			msgPiece.incInUse();
		}
		return msgPiece;
	}

	public void touchPiece(Piece piece)
	{
		busyList.touchNode(piece);
	}

	/**
	 * Lets the owning BufMgr, if any, drop the piece before moving it from the busy list to the
	 * free list.
	 */
	public synchronized void retPiece (Piece retPiece)
	{
		if (retPiece != null && retPiece.getBufMgr() != null) retPiece.getBufMgr().freePiece(retPiece);
		busyList.removeNode(retPiece);
		freeList.addNode(retPiece);
	}

	public void dumpBusy()
	{
		busyList.printList();
	}

}
