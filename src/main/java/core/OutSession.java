/*
 * Tracks the peers receiving one media file from this node. It passes each peer's control messages
 * to that peer's RcvPeer and keeps a Swing table model of active and inactive receivers. The peer
 * map is a synchronized map, and callers also lock it so that check-then-act steps stay atomic.
 * Table changes are posted to the event dispatch thread. When plab is true, neither the peer table
 * nor ConnMgr's session table is touched. shutdown runs at most once.
 */
package core;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import ui.PeerItem;
import ui.SessionItem;

import util.FileId;
import util.Peer;
import util.msg.Msg;

public class OutSession
{
	private ConnMgr connMgr;
	private FileId mediaFile;
	private BufMgr bufMgr;
	/**
	 * Keyed by the remote Peer. Locking it in addition to the synchronized wrapper keeps pairs
	 * such as containsKey then get atomic.
	 */
	private Map<Peer,RcvPeer> peers;
	private Logger logger;
	/**
	 * Set by the first shutdown call so that later calls return at once.
	 */
	private boolean isDone;

	private long sessionTime;
	/**
	 * When true, only the peer map and logging are updated, and every table update is skipped.
	 */
	private boolean plab;

	private PeerTableModel peerTableModel;

	public OutSession(FileId _mediaFile,BufMgr _bufMgr, ConnMgr _connMgr, boolean _plab)
	{
		mediaFile = _mediaFile;
		bufMgr = _bufMgr;
		connMgr = _connMgr;
		plab=_plab;
		peers = Collections.synchronizedMap(new HashMap<Peer,RcvPeer>());
		logger = Logger.getLogger("pCDN.peer.OutSession");
		isDone = false;
		sessionTime = System.currentTimeMillis(); // keeping track of each session start time
		peerTableModel = new PeerTableModel();
	}

	public long getSessionTime()
	{
		return this.sessionTime;
	}

	/**
	 * Messages from peers not in the map are logged and dropped.
	 */
	public void procCtrlMsg(Msg _msg)
	{
		Peer reqPeer = _msg.getReqPeer();
		FileId reqMedia = _msg.getReqMedia();

		synchronized(peers)
		{
			if(peers.containsKey(reqPeer))
				peers.get(reqPeer).procCtrlMsg(_msg);
			else
				logger.info("Msg from: "+reqPeer.toString()+" regarding file: "+reqMedia.toString()+" is discarded by OutSession.");
		}
	}

	/**
	 * Registers a receiver. Unless plab is set, it also puts the receiver at the top of the active
	 * rows and marks the session active in ConnMgr's table. Progress is nextNeededNumber as a
	 * percentage of the piece count: 25 of 100 pieces gives 25, and a value of -1 is shown as 100.
	 */
	public void addPeer(Peer _peer,RcvPeer _rcvPeer)
	{
		logger.info("Adding a receiving peer: " + _peer +" for media: " + mediaFile);
		synchronized(peers)
		{
			peers.put(_peer,_rcvPeer);
			if(!plab)
				peerTableModel.addActPeer(new PeerItem(_rcvPeer.getPeer(),_rcvPeer.getDurTime(),_rcvPeer.getSndDataByte(), true));
		}
		if(!plab)
		{
			// Always true right after a put, so the session row is re-marked active on every added
			// peer.
			if(peers.size() > 0)
				connMgr.getOutSessionTableModel().revRetireInActSession(mediaFile,new SessionItem(mediaFile,bufMgr.getURL(),sessionTime,(bufMgr.nextNeededNumber() == -1 ? 100:(int)((bufMgr.nextNeededNumber()*100.0)/bufMgr.getNumberPieces())), true, peerTableModel));
		}
	}

	/**
	 * Shuts the RcvPeer down only if this session still holds it, then removes it by its Peer key
	 * and, unless plab is set, moves its row to the inactive rows. When no peers remain, the
	 * session is retired from ConnMgr's table.
	 */
	public void rmvPeer(RcvPeer _peer)
	{
		logger.info("Removing a receiving peer: "+_peer.getPeer()+" for media: "+mediaFile);
		synchronized(peers)
		{
			if(true==peers.containsValue(_peer))
				_peer.shutdown();

			peers.remove(_peer.getPeer());
			if(!plab)
				peerTableModel.addInActPeer(new PeerItem(_peer.getPeer(),_peer.getDurTime(),_peer.getSndDataByte(), false));
		}
		if(!plab)
		{
			if(peers.size() <= 0)
				connMgr.getOutSessionTableModel().retireActSession(mediaFile);
		}
	}

	public boolean containsPeer(Peer _peer)
	{
		synchronized(peers)
		{
			return peers.containsKey(_peer);
		}
	}

	public BufMgr getBufMgr()
	{
		return bufMgr;
	}

	/**
	 * Pushes each receiver's current duration and byte count into its active row. The map lock is
	 * held so the key set cannot change under the iterator.
	 */
	public void updateProgress()
	{
		if(plab)
			return;

		synchronized(peers)
		{
			for(Iterator it=peers.keySet().iterator(); it.hasNext();)
			{
				RcvPeer _peer=peers.get(it.next());
				peerTableModel.updateProgress(_peer.getPeer(),_peer.getDurTime(),_peer.getSndDataByte());
			}
		}
	}

	public void shutdown()
	{
		if(isDone)
			return;
		isDone = true;
		logger.info("Tearing down an outSession!");
		synchronized(peers)
		{
			// Shuts the peers down from an array snapshot of the values rather than by iterating
			// the live map view.
			RcvPeer[] peerList = peers.values().toArray(new RcvPeer[peers.size()]);
			for(int i=0;i<peerList.length;++i)
				peerList[i].shutdown();
		}
	}

	public FileId getMedia()
	{
		return mediaFile;
	}

	public PeerTableModel getPeerTableModel()
	{
		return this.peerTableModel;
	}

	/**
	 * Rows are all active items followed by all inactive items. A row below actSet.size() comes
	 * from actSet; any other row is index row minus actSet.size() in inActSet. New items go to the
	 * front of each list, so the newest show first.
	 */
	public class PeerTableModel extends AbstractTableModel
	{
		LinkedList<PeerItem> actSet = new LinkedList<PeerItem>();
		LinkedList<PeerItem> inActSet = new LinkedList<PeerItem>();

		public int getColumnCount()
		{
			return 4;
		}

		public String getColumnName(int _i)
		{
			switch(_i)
			{
				case 0:
					return "Receiver";
				case 1:
					return "Location";
				case 2:
					return "Time";
				case 3:
					return "Bytes";
				case 4:
					return "Active";
			}
			return "Unknown";
		}

		public synchronized int getRowCount()
		{
			return (actSet.size()+inActSet.size());
		}

		public Class getColumnClass(int _i)
		{
			// With no rows, every column reports String.
			if(getRowCount() <= 0)
				return String.class;

			switch(_i)
			{
				case 0:
					return String.class;
				case 1:
					return JLabel.class;
				case 2:
					return String.class;
				case 3:
					return String.class;
				case 4:
					return PeerItem.class;
			}

			return Object.class;
		}

		//
		// NOTE!: We assume this will be called in the dispatch thread
		//
		public synchronized Object getValueAt(int _row,int _col)
		{
			// obj stays null only when the chosen list is empty, which yields the placeholder
			// string below.
			Object obj = null;
			int i = 0;

			if(_row < actSet.size())
			{
				for(Iterator it = actSet.iterator(); it.hasNext();)
				{
					obj = it.next();
					if(i == _row)
					{
						break;
					}
					++i;
				}
			}
			else
			{
				// Starts the counter at the active count so that it matches the absolute row. With
				// 3 active rows, row 4 is the second inactive item.
				i +=actSet.size();
				for(Iterator it = inActSet.iterator(); it.hasNext();)
				{
					obj = it.next();
					if(i == _row)
					{
						break;
					}
					++i; 
				}
			}

			if(null == obj)
				return "Un-initialized";

			switch(_col)
			{
				case 0:
				{
					InetSocketAddress rAddr = ((PeerItem)obj).getPeer().getPubAddr();
					byte[] ipBytes = rAddr.getAddress().getAddress();
					int port = rAddr.getPort();
					return String.format("%03d.%03d.%03d.%03d:%05d",(ipBytes[0] & 0xff),(ipBytes[1] & 0xff),(ipBytes[2] & 0xff),(ipBytes[3] & 0xff),port);
				}
				case 1:
					return ((PeerItem)obj).getCountry();
				case 2:
				{
					// Milliseconds are split into hours, minutes and seconds: 3725000 ms gives 1
					// hr 2 min 5 sec.
					long sec = (((PeerItem)obj).getDurTime())/1000;
					long hr = sec/3600;
					sec = sec - hr * 3600;
					long min = sec/60;
					sec = sec - min * 60;
					return (hr+" hr(s) "+min+" min(s) "+sec+" sec(s)");
				}
				case 3:
				{
					// Uses decimal units of 1000: 2345678 bytes shows as 2 MB 345 KB 678 B.
					long size = ((PeerItem)obj).getTransferSize();
					long mb = size / 1000000;
					size = size - mb * 1000000;
					long kb = size / 1000;
					size = size - kb * 1000;
					return (mb+" MB(s) "+kb+" KB(s) "+size+" B(s)");
				}
				case 4:
					return (PeerItem)obj;
			}

			return "Unknown";
		}

		/**
		 * The synchronized method only posts the work, and the Runnable later runs on the event
		 * dispatch thread without this lock. Any inactive row for the same peer is dropped before
		 * the item goes to the top of the active rows.
		 */
		public synchronized void addActPeer(final PeerItem _item)
		{
			javax.swing.SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					for(Iterator it = inActSet.iterator(); it.hasNext();)
					{
						if(((PeerItem)it.next()).getPeer().equals(_item.getPeer()))
						{
							it.remove();
							break;
						}
					}
					actSet.add(0,_item);
					// one row moved from the inactive to the active rows
					fireTableDataChanged();
				}
			});
		}

		/**
		 * Mirror of addActPeer: it drops the peer's active row, if any, and puts the new item at
		 * the top of the inactive rows.
		 */
		public synchronized void addInActPeer(final PeerItem _item)
		{
			javax.swing.SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					for(Iterator it = actSet.iterator(); it.hasNext();)
					{
						if(((PeerItem)it.next()).getPeer().equals(_item.getPeer()))
						{
							it.remove();
							break;
						}
					}
					inActSet.add(0,_item);
					// one row moved from the active to the inactive rows
					fireTableDataChanged();
				}
			});
		}

		/**
		 * Moves the existing active item, with its active flag cleared, instead of creating a new
		 * one. The equals check after the loop is needed because peerItem holds the last item
		 * visited even when nothing matched.
		 */
		public synchronized void retireActPeer(final Peer _peer)
		{
			javax.swing.SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					PeerItem peerItem = null;

					for(Iterator it = actSet.iterator(); it.hasNext();)
					{
						peerItem = (PeerItem)it.next();
						if(peerItem.getPeer().equals(_peer))
						{
							it.remove();
							peerItem.clrActive();
							break;
						}
					}
					if(!plab && null != peerItem && peerItem.getPeer().equals(_peer))
						inActSet.add(0,peerItem);

					updateTable();
				}
			});
		}

		/**
		 * Active rows are the first table rows, so the count of items skipped in actSet is the
		 * table row. Only columns 2 and 3 of that row are repainted, and inactive rows are never
		 * updated here.
		 */
		public synchronized void updateProgress(final Peer _peer,final long _durTime,final long _transferSize)
		{
			javax.swing.SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					int row = 0;
					for(PeerItem peerItem : actSet)
					{
						if(!peerItem.getPeer().equals(_peer))
						{
							++row;
							continue;
						}

						peerItem.setDurTime(_durTime);
						peerItem.setTransferSize(_transferSize);

						fireTableCellUpdated(row,2);
						fireTableCellUpdated(row,3);
						break;
					}
				}
			});
		}

		/**
		 * Fires the change directly when already on the event dispatch thread and otherwise posts
		 * it there.
		 */
		public void updateTable()
		{
			if(javax.swing.SwingUtilities.isEventDispatchThread())
				fireTableDataChanged();
			else
			{
				javax.swing.SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						fireTableDataChanged();
					}
				});
			}
		}

		/**
		 * Returns a new array taken under the model lock.
		 */
		public synchronized PeerItem[] getActPeerItems()
		{
			return actSet.toArray(new PeerItem[actSet.size()]);
		}

		public synchronized PeerItem[] getInActPeerItems()
		{
			return inActSet.toArray(new PeerItem[inActSet.size()]);
		}
	}
}
