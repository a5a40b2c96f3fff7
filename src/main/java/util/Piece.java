/*
 * Holds one piece of a file: its index, a buffer of piece_size bytes, and data_size, the number of
 * valid bytes, which is smaller only for the last piece of a file. Static helpers work out piece
 * counts and sizes from a file length. A piece can be split into UNIT_PIECE_SIZE sub-pieces and
 * rebuilt from them, and a counter tracks how many users hold the piece.
 */
package util;

import core.BufMgr;

import java.io.Serializable;

public class Piece implements Serializable{
	private int number;
	private int piece_size;
	private int data_size;
	
	public byte[] data;
	
	public Piece prev;
	public Piece next;
	
	private int in_use;
	
	private BufMgr bufMgr;
	
	public static final int UNIT_PIECE_SIZE = 4096;
	public Piece(int number, long file_size){
		this(number, UNIT_PIECE_SIZE, file_size);
	}
	/**
	 * Works out data_size from the file length. Passing an int as the third argument selects the
	 * data_size constructor instead, so a file size must be passed as a long.
	 */
	public Piece(int number, int piece_size, long file_size){
		this(number, piece_size, getPieceSize(number, piece_size, file_size, getNumberPieces(piece_size, file_size)));
	}
	public Piece(){
		this(0, UNIT_PIECE_SIZE, UNIT_PIECE_SIZE);
	}
	public Piece(int number, int piece_size, int data_size){
		this.number = number;
		this.piece_size = piece_size;
		this.data_size = data_size;
		data = new byte[this.piece_size];
		in_use = 0;
	}
	public static int getNumberPieces(int piece_size, long file_size){
		// Rounds up: a 10000-byte file in 4096-byte pieces gives 2 full pieces plus 1, so 3.
		return (file_size % piece_size == 0) ?
				(int)(file_size / piece_size) :
					(int)(file_size / piece_size) + 1;
	}
	public static int getPieceSize(int number, int piece_size, long file_size, int number_pieces){
		// Only the last piece is short. For that file, piece 2 holds 10000 - 2*4096 = 1808 bytes
		// and the others hold 4096.
		return (number == number_pieces - 1) ?
				(int)(file_size - (number_pieces - 1 ) * piece_size) :
					piece_size;
	}
	public int getNumber(){
		return this.number;
	}
	public int getPieceSize(){
		return this.piece_size;
	}
	public int getDataSize(){
		return this.data_size;
	}
	public void setDataSize(int data_size){
		this.data_size = data_size;
	}
	public void setPieceInfo(int number, int piece_size, int data_size){
		// The buffer is reallocated only when it must grow, so a smaller piece reuses the larger
		// array and piece_size can be less than data.length.
		if(this.piece_size < piece_size){
			data = new byte[piece_size];
		}
		this.number = number;
		this.piece_size = piece_size;
		this.data_size = data_size;
		this.in_use = 0;
	}
	public void setPieceInfo(int number, int piece_size, long file_size){
		if(this.piece_size < piece_size){
			data = new byte[piece_size];
		}
		this.number = number;
		this.piece_size = piece_size;
		this.data_size = getPieceSize(number, piece_size, file_size, getNumberPieces(piece_size, file_size));
		this.in_use = 0;
	}
	/**
	 * Works like setPieceInfo except that the in-use count is left as it is.
	 */
	public void setTempPieceInfo(int number, int piece_size, int data_size){
		if(this.piece_size < piece_size){
			data = new byte[piece_size];
		}
		this.number = number;
		this.piece_size = piece_size;
		this.data_size = data_size;
	}
	public void setTempPieceInfo(int number, int piece_size, long file_size){
		if(this.piece_size < piece_size){
			data = new byte[piece_size];
		}
		this.number = number;
		this.piece_size = piece_size;
		this.data_size = getPieceSize(number, piece_size, file_size, getNumberPieces(piece_size, file_size));
	}
	public byte[] getData(){
		return data;
	}
	@Override
	public String toString(){
		return "Piece"
		+" number: "+ number
	    +" piece_size:" + piece_size
	    +" data_size:" + data_size
	    +" in_use:" + in_use
	    +" prev: " + (prev == null ? "null" : prev.getNumber())
	    +" next: " + (next == null ? "null" : next.getNumber())
	    +" bufMgr:" + bufMgr;
	}
	public boolean isUnit(){
		return this.piece_size == UNIT_PIECE_SIZE;
	}
	public long getOffset(){
		// Casting to long before multiplying keeps large offsets from overflowing int.
		return (long) piece_size * number;
	}
	public Piece[] get1kPieces(){
		int cnumber = getNumberPieces(UNIT_PIECE_SIZE, data_size);
		Piece[] pieces = new Piece[cnumber];
		for(int i = 0; i < cnumber; i++){
			// Sub-piece numbers count in UNIT_PIECE_SIZE units across the whole file. With
			// piece_size 16384, number 3 and data_size 10000, the sub-pieces are numbered 12, 13
			// and 14 and hold 4096, 4096 and 1808 bytes.
			pieces[i] = new Piece( 
					i + number * (int)((float)piece_size / (float)UNIT_PIECE_SIZE),
					UNIT_PIECE_SIZE, 
					i == cnumber - 1 ? (data_size - i * UNIT_PIECE_SIZE) : UNIT_PIECE_SIZE );
			System.arraycopy(data, i * UNIT_PIECE_SIZE, pieces[i].getData(), 0, pieces[i].getDataSize());
		}
		return pieces;
	}
	public static Piece join1kPieces(Piece[] pieces, int piece_size){
		// Reverses the numbering of get1kPieces: first sub-piece 12 with piece_size 16384 gives
		// 12*4096/16384 = 3. The pieces must be in order, because each one is copied at offset
		// i*4096.
		int number = (int)(pieces[0].getNumber() * ((float)UNIT_PIECE_SIZE / (float)piece_size));
		int data_size = 0;
		for(Piece ps : pieces)
			data_size = data_size + ps.getDataSize();
		Piece parent = new Piece(number, piece_size, data_size);
		for(int i = 0; i < pieces.length; i++){
			System.arraycopy(pieces[i].getData(), 0, parent.getData(), i * UNIT_PIECE_SIZE, pieces[i].getDataSize());
		}
		return parent;
	}
	public BufMgr getBufMgr() {
		return bufMgr;
	}
	public void setBufMgr(BufMgr bufMgr) {
		this.bufMgr = bufMgr;
	}
	public void incInUse(){++in_use;}
	public void decInUse(){
		--in_use;
		// The count never drops below zero, so extra decrements are ignored.
		if(in_use < 0) in_use = 0;
	}
	public boolean isInUse(){
		return in_use > 0;
	}
	public int getInUse(){return in_use;}
}
