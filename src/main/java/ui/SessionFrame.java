/*
 * Builds a fixed-size window with four tabs: active downloads, active uploads, download history
 * and upload history. Each tab is split into a session table on the left and a peer table on the
 * right. The left tables show models supplied by the connection manager, whose column 2 holds a
 * SessionItem. Selecting a left row swaps that item's own table model into the right-hand peer
 * table. Local renderers gray out inactive sessions and peers on the live tabs, while the history
 * tabs always use the default background; the window is packed and centered only as the last step
 * of construction.
 */
package ui;

import core.Configuration;
import core.ConnMgr;
import core.Core;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

/**
 * This class implements session frame.
 */
public class SessionFrame extends JFrame
{
    /**
     * References handed in by the caller; the frame keeps them, but all of its views are built
     * once, in the constructor.
     */
    private Configuration configuration;
    private Container container;
    private ConnMgr      connMgr;
    private Core core;
    /**
     * Localized strings for the title, tab captions and peer column headers; the anonymous peer
     * models read it every time a header name is requested.
     */
    private ResourceBundle messages;
    
    /**
     * This constructor creates session frame.
     * 
     * @param configuration
     *            configuration
     * @param core
     *            core engine
     * @param connMgr
     *            connection object
     * @param tray
     *            tray icon
     */
    public SessionFrame(Configuration configuration, Core core, ConnMgr connMgr, Tray tray)
    {
        // The window is fixed-size, so its size is whatever pack() in initSession produces at the
        // end of the constructor.
        this.setResizable(false);
        this.configuration = configuration;
        this.core = core;
        this.connMgr = connMgr;
        messages = configuration.getResourceBundle();
        setLocale(configuration.getLocale());
        // Plain panel wrapping the tab pane, so the tabs sit at their preferred size in the center
        // of the BorderLayout content pane.
        JPanel pane = new JPanel();
        // Status strip placed along the bottom edge of the window.
        ServerStatus serverStatus = new ServerStatus(configuration, connMgr, tray);
        JTabbedPane tabPane = new JTabbedPane();
        //add temp components
        JSplitPane tempPaneIn = new JSplitPane();
        // Each tab is a split pane with the divider 300 pixels from the left and 3 pixels thick;
        // the same settings repeat for all four panes.
        tempPaneIn.setDividerLocation(300);
        tempPaneIn.setDividerSize(3);
        JSplitPane tempPaneOut = new JSplitPane();
        tempPaneOut.setDividerLocation(300);
        tempPaneOut.setDividerSize(3);
        JSplitPane tempPaneIn2 = new JSplitPane();
        tempPaneIn2.setDividerLocation(300);
        tempPaneIn2.setDividerSize(3);
        JSplitPane tempPaneOut2 = new JSplitPane();
        tempPaneOut2.setDividerLocation(300);
        tempPaneOut2.setDividerSize(3);
        // The tab order fixes the mapping used below: tempPaneIn with jTable_1 is active
        // downloads, tempPaneOut with jTable_2 is active uploads, tempPaneIn2 with jTable_3 is
        // download history, and tempPaneOut2 with jTable_4 is upload history.
        tabPane.addTab(messages.getString("Session_Download"), new ImageIcon(getClass().getResource("/resources/download_session.png"), "Download"), tempPaneIn);
        tabPane.addTab(messages.getString("Session_Upload"), new ImageIcon(getClass().getResource("/resources/upload_session.png"), "Upload"), tempPaneOut);
        tabPane.addTab(messages.getString("Session_Download_History"), new ImageIcon(getClass().getResource("/resources/inbox.png"), "Download History"), tempPaneIn2);
        tabPane.addTab(messages.getString("Session_Upload_History"), new ImageIcon(getClass().getResource("/resources/outbox.png"), "Upload History"), tempPaneOut2);
        
        //add scroll panes
        JScrollPane tempScrollLeft1 = new JScrollPane();
        JScrollPane tempScrollRight1 = new JScrollPane();
        JScrollPane tempScrollLeft2 = new JScrollPane();
        JScrollPane tempScrollRight2 = new JScrollPane();
        JScrollPane tempScrollLeftHistory1 = new JScrollPane();
        JScrollPane tempScrollRightHistory1 = new JScrollPane();
        JScrollPane tempScrollLeftHistory2 = new JScrollPane();
        JScrollPane tempScrollRightHistory2 = new JScrollPane();
        
        // In every split, the left side holds the session list and the right side holds the peers
        // of the selected session.
        tempPaneIn.setLeftComponent(tempScrollLeft1);
        tempPaneIn.setRightComponent(tempScrollRight1);
        tempPaneOut.setLeftComponent(tempScrollLeft2);
        tempPaneOut.setRightComponent(tempScrollRight2);
        tempPaneIn2.setLeftComponent(tempScrollLeftHistory1);
        tempPaneIn2.setRightComponent(tempScrollRightHistory1);
        tempPaneOut2.setLeftComponent(tempScrollLeftHistory2);
        tempPaneOut2.setRightComponent(tempScrollRightHistory2);
        
        // Tables start empty; their models, renderers and sorters are attached further down, after
        // the renderer classes are declared.
        JTable jTable_1_left = new JTable();
        JTable jTable_1_right = new JTable();
        JTable jTable_2_left = new JTable();
        JTable jTable_2_right = new JTable();
        JTable jTable_3_left = new JTable();
        JTable jTable_3_right = new JTable();
        JTable jTable_4_left = new JTable();
        JTable jTable_4_right = new JTable();
        tempScrollLeft1.setViewportView(jTable_1_left);
        tempScrollRight1.setViewportView(jTable_1_right);
        tempScrollLeft2.setViewportView(jTable_2_left);
        tempScrollRight2.setViewportView(jTable_2_right);
        tempScrollLeftHistory1.setViewportView(jTable_3_left);
        tempScrollRightHistory1.setViewportView(jTable_3_right);
        tempScrollLeftHistory2.setViewportView(jTable_4_left);
        tempScrollRightHistory2.setViewportView(jTable_4_right);
        pane.add(tabPane);
        container = getContentPane();
        
        this.setTitle(messages.getString("Session_Title"));
        this.setIconImage(new ImageIcon(getClass().getResource("/resources/session.png"), "Sessions").getImage());
        // This centering happens before pack, while the frame has no real size, so initSession
        // centers it again once the size is known.
        this.setLocationRelativeTo(null);
        container.setLayout(new BorderLayout());
        container.add(pane, BorderLayout.CENTER);
        container.add(serverStatus, BorderLayout.SOUTH);        
       
        // Renderer for the live session tables: it looks up the row's SessionItem and paints the
        // cell gray when that session is inactive.
        class GrayCellRenderer extends DefaultTableCellRenderer
        {
            
            public GrayCellRenderer()
            {
                super();
            }

            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
            {
                // The default renderer returns a label with the text, selection and focus colors
                // already applied.
                Component result = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                RowSorter rs = table.getRowSorter();                
                // The SessionItem is read by model row, so the view row is converted first. With
                // sorting, view row 0 may be model row 3, and reading model row 0 would color the
                // cell by the wrong session. The table must therefore have a row sorter, which
                // every left table gets below.
                int modelRow = rs.convertRowIndexToModel(row);
                switch (column)
                {
                    // View column 1 holds a JProgressBar, which is returned itself as the cell
                    // component instead of the label; any other value type in that column would
                    // fail the cast.
                    case 1 :
                        result = (JProgressBar) value;
                    break;
                }                
                
                // Model column 2 must hold the SessionItem. Setting a null background lets the
                // component fall back to its default look, instead of keeping gray left over from
                // an inactive row painted earlier with the same shared label.
                if (false == ((SessionItem)(table.getModel().getValueAt(modelRow, 2))).isActive())
                {
                    result.setBackground(Color.GRAY);
                }
                else
                {
                    result.setBackground(null);
                }
                
                return result;
            }
        }
        
        // Renderer instances are shared between tables: gc serves both live session tables and glr
        // both live peer tables.
        GrayCellRenderer gc = new GrayCellRenderer();
        
        // Same scheme for the peer tables: column 1 is a JLabel shown directly, and the row's
        // PeerItem, read from model column 4, decides whether the background is gray.
        class GrayLabelRenderer extends DefaultTableCellRenderer
        {
            
            public GrayLabelRenderer()
            {
                super();
            }

            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
            {
                Component result = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                RowSorter rs = table.getRowSorter();                
                int modelRow = rs.convertRowIndexToModel(row);
                switch (column)
                {
                    case 1 :
                        result = (JLabel) value;
                    break;
                }                
                
                if (false == ((PeerItem)(table.getModel().getValueAt(modelRow, 4))).isActive())
                {
                    result.setBackground(Color.GRAY);
                }
                else
                {
                    result.setBackground(null);
                }
                
                return result;
            }
        }
        
        GrayLabelRenderer glr = new GrayLabelRenderer();
        
        // History session renderer: it handles the progress bar the same way as the gray one, but
        // always resets the background, so finished sessions are never grayed.
        class CleanCellRenderer extends DefaultTableCellRenderer
        {
            
            public CleanCellRenderer()
            {
                super();
            }

            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
            {
                Component result = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                RowSorter rs = table.getRowSorter();                
                rs.convertRowIndexToModel(row);
                
                switch (column)
                {
                    case 1 :
                        result = (JProgressBar) value;
                    break;
                }                

                result.setBackground(null);

                return result;
            }
        }
        
        CleanCellRenderer ccr = new CleanCellRenderer();
        
        // History peer renderer: it returns the JLabel in column 1 as is and always clears the
        // background.
        class CleanLabelRenderer extends DefaultTableCellRenderer
        {
            
            public CleanLabelRenderer()
            {
                super();
            }

            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
            {
                Component result = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                RowSorter rs = table.getRowSorter();                
                rs.convertRowIndexToModel(row);
                
                switch (column)
                {
                    case 1 :
                        result = (JLabel) value;
                    break;
                }                
                
                result.setBackground(null);

                return result;
            }
        }
        
        CleanLabelRenderer clr = new CleanLabelRenderer();
        
        // Active downloads: the model comes from the connection manager, and its column 2 must
        // hold SessionItem values for both the renderer and the selection listener.
        jTable_1_left.setModel(connMgr.getInSessionTableModel());                                        
        // Switching this off after setModel keeps the columns just created, together with the
        // widths and renderers set below, even if the model later reports a structure change.
        jTable_1_left.setAutoCreateColumnsFromModel(false);
        jTable_1_left.setCellSelectionEnabled(true);
        jTable_1_left.setName("Session");
        jTable_1_left.setShowVerticalLines(false);
        jTable_1_left.setShowHorizontalLines(false);
        jTable_1_left.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        jTable_1_left.setSelectionForeground(Color.red);
        jTable_1_left.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The preferred widths 200 and 80 add up to 280, the width given to the single configured
        // column of the upload tables.
        TableColumn downloadTableColumnFileName=jTable_1_left.getColumnModel().getColumn(0);
        TableColumn downloadTableColumnProgress=jTable_1_left.getColumnModel().getColumn(1);
        downloadTableColumnFileName.setPreferredWidth(200);
        downloadTableColumnProgress.setPreferredWidth(80);        
        // One shared renderer instance serves both columns.
        jTable_1_left.getColumnModel().getColumn(0).setCellRenderer(gc);
        jTable_1_left.getColumnModel().getColumn(1).setCellRenderer(gc);
        
        // Placeholder model with no rows and four columns; setModel builds the four visible peer
        // columns from it before auto-creation is switched off.
        jTable_1_right.setModel(new DefaultTableModel(0, 4) {
            public String getColumnName(int column)
            {
                // Header names for the four columns are looked up in the bundle on each call, so
                // they follow the configured locale.
                switch(column) {
                case 0: return messages.getString("Session_Sender");
                case 1: return messages.getString("Session_Location");
                case 2: return messages.getString("Session_Time");
                case 3: return messages.getString("Session_Bytes");
                case 4: return "Active";
                default: return "Unknown";
                }
            }
        });
        // Switched off so that these four columns and their renderers stay when a session's own
        // model is installed on selection. Any further model columns, such as column 4 read by
        // GrayLabelRenderer, are therefore not displayed.
        jTable_1_right.setAutoCreateColumnsFromModel(false);
        jTable_1_right.setCellSelectionEnabled(true);
        jTable_1_right.setName("Peer");
        jTable_1_right.setShowVerticalLines(false);
        jTable_1_right.setShowHorizontalLines(false);
        jTable_1_right.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        jTable_1_right.setSelectionForeground(Color.red);  
        // The later false setting is the one that holds, so neither rows nor columns of the peer
        // table can be selected.
        jTable_1_right.setCellSelectionEnabled(false);
        
        // Renderers go on the four columns built from the placeholder; each one reads the row's
        // PeerItem from model column 4 to decide whether to gray the cell.
        jTable_1_right.getColumnModel().getColumn(0).setCellRenderer(glr);
        jTable_1_right.getColumnModel().getColumn(1).setCellRenderer(glr);
        jTable_1_right.getColumnModel().getColumn(2).setCellRenderer(glr);
        jTable_1_right.getColumnModel().getColumn(3).setCellRenderer(glr);
        
        ///////////////////////////
        
        jTable_3_left.setModel(connMgr.getInHistoryTableModel());                                        
        // Download history mirrors the active download setup but uses the clean renderers, so its
        // rows are never grayed.
        jTable_3_left.setAutoCreateColumnsFromModel(false);
        jTable_3_left.setCellSelectionEnabled(true);
        jTable_3_left.setName("Session");
        jTable_3_left.setShowVerticalLines(false);
        jTable_3_left.setShowHorizontalLines(false);
        jTable_3_left.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        jTable_3_left.setSelectionForeground(Color.red);
        jTable_3_left.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        TableColumn historyTableColumnFileName=jTable_3_left.getColumnModel().getColumn(0);
        TableColumn historyTableColumnProgress=jTable_3_left.getColumnModel().getColumn(1);
        historyTableColumnFileName.setPreferredWidth(200);
        historyTableColumnProgress.setPreferredWidth(80);        
        jTable_3_left.getColumnModel().getColumn(0).setCellRenderer(ccr);
        jTable_3_left.getColumnModel().getColumn(1).setCellRenderer(ccr);
        
        // Same four-column placeholder as on the download tab, replaced by the session's own model
        // when a history row is selected.
        jTable_3_right.setModel(new DefaultTableModel(0, 4) {
            public String getColumnName(int column)
            {
                switch(column) {
                case 0: return messages.getString("Session_Sender");
                case 1: return messages.getString("Session_Location");
                case 2: return messages.getString("Session_Time");
                case 3: return messages.getString("Session_Bytes");
                case 4: return "Active";
                default: return "Unknown";
                }
            }
        });
        jTable_3_right.setAutoCreateColumnsFromModel(false);
        jTable_3_right.setCellSelectionEnabled(true);
        jTable_3_right.setName("Peer");
        jTable_3_right.setShowVerticalLines(false);
        jTable_3_right.setShowHorizontalLines(false);
        jTable_3_right.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        jTable_3_right.setSelectionForeground(Color.red);  
        jTable_3_right.setCellSelectionEnabled(false);
        
        // Clean peer renderer on all four visible columns; it needs no PeerItem lookup.
        jTable_3_right.getColumnModel().getColumn(0).setCellRenderer(clr);
        jTable_3_right.getColumnModel().getColumn(1).setCellRenderer(clr);
        jTable_3_right.getColumnModel().getColumn(2).setCellRenderer(clr);
        jTable_3_right.getColumnModel().getColumn(3).setCellRenderer(clr);
        
        ///////////////////////////
        
        jTable_2_left.setModel(connMgr.getOutSessionTableModel());                                        
        // Active uploads: only column 0 is configured, 280 pixels wide, and it uses the gray
        // session renderer.
        jTable_2_left.setAutoCreateColumnsFromModel(false);
        jTable_2_left.setCellSelectionEnabled(true);
        jTable_2_left.setName("Session");
        jTable_2_left.setShowVerticalLines(false);
        jTable_2_left.setShowHorizontalLines(false);
        jTable_2_left.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        jTable_2_left.setSelectionForeground(Color.red);
        jTable_2_left.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        TableColumn uploadTableColumnFileName=jTable_2_left.getColumnModel().getColumn(0);    
        uploadTableColumnFileName.setPreferredWidth(280);        
        jTable_2_left.getColumnModel().getColumn(0).setCellRenderer(gc);        
        
        // Peer placeholder for the upload tab, set up the same way as the other peer tables.
        jTable_2_right.setModel(new DefaultTableModel(0, 4) {
            public String getColumnName(int column)
            {
                switch(column) {
                case 0: return messages.getString("Session_Sender");
                case 1: return messages.getString("Session_Location");
                case 2: return messages.getString("Session_Time");
                case 3: return messages.getString("Session_Bytes");
                case 4: return "Active";
                default: return "Unknown";
                }
            }
        });
        jTable_2_right.setAutoCreateColumnsFromModel(false);
        jTable_2_right.setCellSelectionEnabled(true);
        jTable_2_right.setName("Peer");
        jTable_2_right.setShowVerticalLines(false);
        jTable_2_right.setShowHorizontalLines(false);
        jTable_2_right.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        jTable_2_right.setSelectionForeground(Color.red);
        jTable_2_right.setCellSelectionEnabled(false);
        
        jTable_2_right.getColumnModel().getColumn(0).setCellRenderer(glr);
        jTable_2_right.getColumnModel().getColumn(1).setCellRenderer(glr);
        jTable_2_right.getColumnModel().getColumn(2).setCellRenderer(glr);
        jTable_2_right.getColumnModel().getColumn(3).setCellRenderer(glr);
        ///////////////////////////
        
        jTable_4_left.setModel(connMgr.getOutHistoryTableModel());                                        
        // Upload history: one configured column, 280 pixels wide, using the clean renderer.
        jTable_4_left.setAutoCreateColumnsFromModel(false);
        jTable_4_left.setCellSelectionEnabled(true);
        jTable_4_left.setName("Session");
        jTable_4_left.setShowVerticalLines(false);
        jTable_4_left.setShowHorizontalLines(false);
        jTable_4_left.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        jTable_4_left.setSelectionForeground(Color.red);
        jTable_4_left.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jTable_4_left.getColumnModel().getColumn(0).setPreferredWidth(280);    
        jTable_4_left.getColumnModel().getColumn(0).setCellRenderer(ccr);
        
        // Peer placeholder for upload history, swapped out on selection like the others.
        jTable_4_right.setModel(new DefaultTableModel(0, 4) {
            public String getColumnName(int column)
            {
                switch(column) {
                case 0: return messages.getString("Session_Sender");
                case 1: return messages.getString("Session_Location");
                case 2: return messages.getString("Session_Time");
                case 3: return messages.getString("Session_Bytes");
                case 4: return "Active";
                default: return "Unknown";
                }
            }
        });
        jTable_4_right.setAutoCreateColumnsFromModel(false);
        jTable_4_right.setCellSelectionEnabled(true);
        jTable_4_right.setName("Peer");
        jTable_4_right.setShowVerticalLines(false);
        jTable_4_right.setShowHorizontalLines(false);
        jTable_4_right.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        jTable_4_right.setSelectionForeground(Color.red);
        jTable_4_right.setCellSelectionEnabled(false);
        
        jTable_4_right.getColumnModel().getColumn(0).setCellRenderer(clr);
        jTable_4_right.getColumnModel().getColumn(1).setCellRenderer(clr);
        jTable_4_right.getColumnModel().getColumn(2).setCellRenderer(clr);
        jTable_4_right.getColumnModel().getColumn(3).setCellRenderer(clr);
        ///////////////////////////
        
        LabelTableStringConverter labelStringConverter = new LabelTableStringConverter();       
        
        // Each left table gets a sorter over its own model. The renderers and the selection
        // listeners both use it to turn view rows into model rows, so it is installed before any
        // row can be painted or selected.
        TableRowSorter jTable_1_left_sorter = new TableRowSorter(jTable_1_left.getModel());
        jTable_1_left.setRowSorter(jTable_1_left_sorter);
     
        TableRowSorter jTable_2_left_sorter = new TableRowSorter(jTable_2_left.getModel());
        jTable_2_left.setRowSorter(jTable_2_left_sorter);
        
        TableRowSorter jTable_3_left_sorter = new TableRowSorter(jTable_3_left.getModel());
        jTable_3_left.setRowSorter(jTable_3_left_sorter);        
     
        TableRowSorter jTable_4_left_sorter = new TableRowSorter(jTable_4_left.getModel());
        jTable_4_left.setRowSorter(jTable_4_left_sorter);        
          
        // When the selection in active downloads changes, the selected session's own peer model is
        // shown on the right.
        jTable_1_left.getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                // getSelectedRow returns -1 when the selection is cleared, and in that case the
                // right table keeps the model it already shows.
                int viewRow = jTable_1_left.getSelectedRow();

                if (viewRow >= 0) 
                {
                    int modelRow = jTable_1_left_sorter.convertRowIndexToModel(viewRow);
                    // Column 2 of the session model must hold the SessionItem whose peers are to
                    // be shown.
                    SessionItem si = (SessionItem)(jTable_1_left.getModel().getValueAt(modelRow, 2));
                    // A new sorter bound to the session's model is created on each selection and
                    // installed before the model itself; the shared converter supplies strings for
                    // cell values when peer rows are sorted.
                    TableRowSorter sorter = new TableRowSorter(si.getTableModel());
                    sorter.setStringConverter(labelStringConverter);
                    jTable_1_right.setRowSorter(sorter);                
                    // Both the sorter and the table end up on the session's own model object, so
                    // later changes to that model show up in the peer view directly.
                    jTable_1_right.setModel(si.getTableModel());                    
                    ((AbstractTableModel)jTable_1_right.getModel()).fireTableDataChanged();                         
                }
            }
        });

        // Download history uses the same selection logic, with its own tables and sorter.
        jTable_3_left.getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                int viewRow = jTable_3_left.getSelectedRow();

                if (viewRow >= 0) 
                {
                    int modelRow = jTable_3_left_sorter.convertRowIndexToModel(viewRow);
                    SessionItem si = (SessionItem)(jTable_3_left.getModel().getValueAt(modelRow, 2));
                    TableRowSorter sorter = new TableRowSorter(si.getTableModel());
                    sorter.setStringConverter(labelStringConverter);
                    jTable_3_right.setRowSorter(sorter);                
                    jTable_3_right.setModel(si.getTableModel());                    
                    ((AbstractTableModel)jTable_3_right.getModel()).fireTableDataChanged();                         
                }
            }
        });        
        
        // Active uploads use the same selection logic, with its own tables and sorter.
        jTable_2_left.getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                int viewRow = jTable_2_left.getSelectedRow();

                if (viewRow >= 0) 
                {
                    int modelRow = jTable_2_left_sorter.convertRowIndexToModel(viewRow);
                    SessionItem si = (SessionItem)(jTable_2_left.getModel().getValueAt(modelRow, 2));
                    TableRowSorter sorter = new TableRowSorter(si.getTableModel());
                    sorter.setStringConverter(labelStringConverter);
                    jTable_2_right.setRowSorter(sorter);                
                    jTable_2_right.setModel(si.getTableModel());                    
                    ((AbstractTableModel)jTable_2_right.getModel()).fireTableDataChanged();                         
                }
            }
        });
                
        // Upload history uses the same selection logic, with its own tables and sorter.
        jTable_4_left.getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                int viewRow = jTable_4_left.getSelectedRow();

                if (viewRow >= 0) 
                {
                    int modelRow = jTable_4_left_sorter.convertRowIndexToModel(viewRow);
                    SessionItem si = (SessionItem)(jTable_4_left.getModel().getValueAt(modelRow, 2));
                    TableRowSorter sorter = new TableRowSorter(si.getTableModel());
                    sorter.setStringConverter(labelStringConverter);
                    jTable_4_right.setRowSorter(sorter);                
                    jTable_4_right.setModel(si.getTableModel());                    
                    ((AbstractTableModel)jTable_4_right.getModel()).fireTableDataChanged();                         
                }
            }
        });                
        
        // Runs last, after every component and model is in place, so the packed size reflects the
        // finished layout.
        initSession();
    }

    /**
     * Sizes the frame to the preferred sizes of its contents and centers it on screen. Because the
     * frame is not resizable, this call is what fixes its size.
     */
    public void initSession()
    {
        this.pack();
        this.setLocationRelativeTo(null);
    }
}
