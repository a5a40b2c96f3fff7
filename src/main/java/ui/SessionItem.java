package ui;

import java.io.Serializable;
import java.util.Vector;

import javax.swing.JProgressBar;
import javax.swing.table.AbstractTableModel;

import util.FileId;
import util.HashCodeUtil;

/**
 * This class implements session item.
 */
public class SessionItem implements Serializable
{
    private FileId media;
    private String filename;
    private long sessionTime;
    private JProgressBar progress;
    private boolean active;
    private Vector<PeerItem> peers;
    /**
     * This field is transient, so it is null after deserialization until setTableModel is called.
     * The session frame reads it as soon as the item is selected.
     */
    private transient AbstractTableModel tableModel;

    /**
     * This constructor creates the session item.
     * 
     * @param media
     *            identifier of media file
     * @param path
     *            path to media file
     * @param sessionTime
     *            session time
     * @param progress
     *            progress of receiving media file
     * @param active
     *            is session active
     * @param tableModel
     *            session table model
     */
    public SessionItem(FileId media, String path, long sessionTime, int progress, boolean active, AbstractTableModel tableModel)
    {
        this.media = media;
        this.sessionTime = sessionTime;
        // The bar ranges from 0 to 100. Its bounded range model clamps values outside that range,
        // but the text shows the raw number: 120 gives a full bar labelled "120%".
        this.progress = new JProgressBar(0, 100);
        this.progress.setValue(progress);
        this.progress.setString(String.valueOf(progress) + "%");
        this.progress.setStringPainted(true);
        // Only '/' separates the parts. "a/b/c.mp3" gives "c.mp3". A path with no '/' gives
        // lastIndexOf -1, so the whole path is kept. A null path throws.
        filename = path.substring(path.lastIndexOf('/') + 1);
        this.active = active;        
        this.tableModel = tableModel;
        peers = new Vector<PeerItem>();
    }

    /**
     * This method compares objects.
     */
    public final boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof SessionItem))
        {
            return false;
        }
        SessionItem si = (SessionItem) o;
        // Identity is the media id plus the session time. Progress, active state, peers and model
        // are left out, so changing them does not move an item in a hash-based collection.
        return (media.equals(si.media)) && (sessionTime == si.sessionTime);
    }

    /**
     * This method return hash code.
     */
    public final int hashCode()
    {
        int result = 23;
        // Hashes exactly the fields compared in equals, so equal items always hash alike.
        result = HashCodeUtil.hash(result, media);
        result = HashCodeUtil.hash(result, sessionTime);
        return result;
    }

    /**
     * This method returns filename.
     */
    public String getFilename()
    {
        return filename;
    }

    /**
     * This method returns media file identifier.
     */
    public FileId getMedia()
    {
        return media;
    }

    /**
     * This method sets session active.
     */
    public void setActive()
    {
        active = true;
    }

    /**
     * This method sets session non-active.
     */
    public void clrActive()
    {
        active = false;
    }

    /**
     * This method determines is session active or non-active.
     */
    public boolean isActive()
    {
        return active;
    }

    /**
     * This method sets progress.
     */
    public void setProgress(int progress)
    {
        // Same clamping as in the constructor: getProgress returns the clamped value, while the
        // text keeps the raw one.
        this.progress.setValue(progress);
        this.progress.setString(String.valueOf(progress) + "%");
    }

    /**
     * This method returns progress.
     */
    public int getProgress()
    {
        return progress.getValue();
    }

    /**
     * This method returns progress bar.
     */
    public JProgressBar getProgressBar()
    {
        // Returns the live bar. Session table models can put it in column 1, where the renderers
        // draw it directly.
        return progress;
    }

    /**
     * This method adds peer.
     */
    public void addPeerItem(PeerItem peer)
    {
        peers.add(peer);
    }

    /**
     * This method returns peers vector.
     */
    public Vector<PeerItem> getPeers()
    {
        // Returns the internal vector itself, so changes by callers change this item.
        return peers;
    }

    /**
     * This method returns session table model.
     */
    public AbstractTableModel getTableModel()
    {
        return tableModel;
    }
    
    /**
     * This method sets session table model.
     * 
     * @param newTableModel
     *            new session table model
     */
    public void setTableModel(AbstractTableModel newTableModel)
    {
        tableModel = newTableModel;
    }
}
