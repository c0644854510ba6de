/*
 * Reads device and mail settings from the report XML, shows one table row per device and starts
 * the threads that poll the devices. The constructor builds the form, reads the XML and then picks
 * one of three launch modes. In group mode, each address group gets one BinomRep for all its
 * devices. In multi mode, each polled device gets its own BinomRep and log tab. Otherwise a single
 * MyDevThread polls the devices one after another and can repeat on a timer. The table, the device
 * vector and the per-device log tabs are shared by all threads, and tabs are looked up by their
 * title.
 */
package SybeRia;

import Accessory.ProgramFolders;
import Accessory.XmlParser;

import Device.BinomRep;
import Device.Device;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class SybeRiaUI extends javax.swing.JFrame {
    /**
     * Filled by ReadDevXml. Its order is the order of the table rows and, in group and multi mode,
     * of the log tabs.
     */
    private Vector<Device> vDevices;
    private ProgramFolders Folders;
    /**
     * Read from the XML and handed to BinomRep.SetCommonParams together with the size pair and the
     * mail settings.
     */
    private Vector<Integer> vNotLogErrors;
    /**
     * Created only in single-thread mode, where it is the one log tab. In the other modes it stays
     * null and MyDevThread is not started.
     */
    private javax.swing.JTextArea jtaLog;
    /**
     * Список с адресами групп, в группах адреса
     */
    private List<List<String>> lstReceiveGroups;

    /**
     * Polls every device in turn with one BinomRep at a time. After each pass it sleeps for the
     * timer interval and starts again, unless the interval is zero.
     */
    class MyDevThread extends Thread {

        @Override
        public void run() {
            if (vDevices.isEmpty()) {
                return;
            }
            // Интервал таймера в миллисекундах
            int nRequestTime = 1000 * Integer.parseInt(vDevices.get(0).GetTimer());

            // False on the first pass and true on every pass after a sleep. It tells BinomRep
            // whether it is running from the timer.
            boolean bTimer = false;
            while (true) {
                // Цикл по списку устройств
                for (Device dev : vDevices) {
                    GetReports(dev, bTimer);
                }
                if (nRequestTime == 0) {
                    break;
                }
                jtaLog.append("Запуск таймера");
                Sleep(nRequestTime);
                bTimer = true;
            }
            jtaLog.append("Работа завершена.");
        }

            /**
             * Starts a BinomRep for the device and blocks on a latch of count one. Nothing in this
             * class counts the latch down, so the next device starts only after the latch handed
             * to BinomRep reaches zero. Devices whose download flag is off are only logged.
             */
            private void GetReports(Device dev, boolean bTimer) {
                if (dev.GetDownloadFiles()) {
                    dev.SetTimer0();
   
                    CountDownLatch latch = new CountDownLatch(1);
                    BinomRep DevThread = new BinomRep(latch, dev, jtaLog, tblDevices);
                    DevThread.SetTimer(bTimer);
                    DevThread.start();
                    try {
                        latch.await();
                    } catch (Exception err) {
                        jtaLog.append(err.getMessage());
                    }
                } else {
                    jtaLog.append("Бином: " + dev.GetIpAddr(false) + " не опрашивается.");
                }
            }

            /**
             * An interrupt ends the current wait early. Its message goes to the log and the
             * polling loop carries on.
             */
            private void Sleep(long lTime) {
                try {
                    Thread.sleep(lTime);
                } catch (InterruptedException e) {
                    jtaLog.append(e.getMessage());
                }
            }

        }    

    /**
     * Creates new form SybeRiaUI
     */
    public SybeRiaUI() {
        // Must come first, because SetRusNames, ReadDevXml and the thread starters all use the
        // table and the tab pane it creates.
        initComponents();

        // Created before ReadDevXml because the XML parser fills it with the address groups.
        lstReceiveGroups = new ArrayList<>();

        SetRusNames();
        // Читаем информацию об устройствах из XML-файла
        boolean bMulThread = ReadDevXml();
        
        // Запуск потоков
        // Сначала проверяем, есть ли группы устройств
        if (!lstReceiveGroups.isEmpty())
            RunGroupThreads();
        else {
            // Reached only when the XML defines no groups. The multi flag from the XML then picks
            // one thread per device or the single sequential thread.
            if (bMulThread)
                RunThreads();
            else
                RunThread();
        }
    }

    /**
     * Sets the label and the three column headers by index 0 to 2, so it depends on the
     * three-column model built in initComponents.
     */
    private void SetRusNames() {
        jLabel1.setText("Список устройств");
        JTableHeader jth = tblDevices.getTableHeader();

        TableColumnModel tcm = jth.getColumnModel();
        tcm.getColumn(0).setHeaderValue("IP-адрес");
        tcm.getColumn(1).setHeaderValue("Текущая задача");
        tcm.getColumn(2).setHeaderValue("Выполнение");
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabel1 = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        tblDevices = new javax.swing.JTable();
        jTabbedPaneLog = new javax.swing.JTabbedPane();

        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("SybeRia v2.2");

        jLabel1.setText("Список устройств");

        // Three String columns that cannot be edited. Rows are added later by ReadDevXml, one per
        // device.
        tblDevices.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "IP-адрес", "Текущая задача", "Выполнение"
            }
        ) {
            Class[] types = new Class [] {
                java.lang.String.class, java.lang.String.class, java.lang.String.class
            };
            boolean[] canEdit = new boolean [] {
                false, false, false
            };

            public Class getColumnClass(int columnIndex) {
                return types [columnIndex];
            }

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        jScrollPane1.setViewportView(tblDevices);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jLabel1)
                .addContainerGap(773, Short.MAX_VALUE))
            .addComponent(jTabbedPaneLog)
            .addComponent(jScrollPane1)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jLabel1)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 110, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jTabbedPaneLog, javax.swing.GroupLayout.DEFAULT_SIZE, 428, Short.MAX_VALUE))
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        try {
            // Switches to Nimbus when it is installed and otherwise keeps the default look. Any
            // failure is only logged and startup continues.
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels())
                if ("Nimbus".equals(info.getName()))
                {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
        } catch (ClassNotFoundException ex) {
            java.util.logging.Logger.getLogger(SybeRiaUI.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(SybeRiaUI.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(SybeRiaUI.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(SybeRiaUI.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }

        /* Create and display the form */
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                new SybeRiaUI().setVisible(true);
            }
        });
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel jLabel1;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTabbedPane jTabbedPaneLog;
    private javax.swing.JTable tblDevices;
    // End of variables declaration//GEN-END:variables

    private boolean ReadDevXml() {
        Folders = new  ProgramFolders();
        
        XmlParser xp = new XmlParser(null);
        
        vDevices = new Vector<>();
        vNotLogErrors = new Vector<>();
        // Single-use arrays that serve as output parameters of ReadReportXml. nSize is passed on
        // to BinomRep, and bMulti[0] becomes the return value.
        int []nSize = new int[2];
        boolean []bMulti = new boolean[1];

        xp.ReadReportXml(vDevices, vNotLogErrors, Folders.GetReportXmlPath(), nSize, bMulti, lstReceiveGroups);
        // Mail settings come from the same XML file as the devices. The window is attached before
        // they are shared with every BinomRep.
        Mail eMail = new Mail();
        xp.ReadMailXml(eMail, Folders.GetReportXmlPath());
        eMail.SetWnd(this);
        BinomRep.SetCommonParams(nSize, vNotLogErrors, eMail);
        
        DefaultTableModel modelDev = (DefaultTableModel) tblDevices.getModel();
        // Column 0 holds the device address. SetCurDescription later finds a row by this value.
        for (Device dev: vDevices)
            modelDev.addRow(new Object[]{dev.GetIpAddr(false), "", ""});
        TableColumn myCol = tblDevices.getColumnModel().getColumn(2);
        // Column 2 shows execution progress, drawn by ProgressCellRenderer.
        myCol.setCellRenderer(new ProgressCellRenderer());

        // Group and multi mode both create one tab per device, titled with its address and in
        // vDevices order. GetTextArea depends on exactly this layout.
        if (!lstReceiveGroups.isEmpty()) {
            // Создаем вкладки на количество устройств
            for (Device dev: vDevices) {
                JTextArea jTextAreaLog = new javax.swing.JTextArea();
                JScrollPane jp = new JScrollPane(jTextAreaLog);
                jTabbedPaneLog.addTab(dev.GetIpAddr(false), jp);
            }
        } else if (bMulti[0]) {
            // Создаем вкладки на количество устройств
            for (Device dev: vDevices) {
                JTextArea jTextAreaLog = new javax.swing.JTextArea();
                JScrollPane jp = new JScrollPane(jTextAreaLog);
                jTabbedPaneLog.addTab(dev.GetIpAddr(false), jp);
            }
        } else {
            jtaLog = new javax.swing.JTextArea();    
            JScrollPane jp = new JScrollPane(jtaLog);
            jTabbedPaneLog.addTab("Выполняемые задачи", jp);
        }
        // Only the multi flag is returned. The constructor still gives groups priority whenever
        // any were read.
        return bMulti[0];
    }

    public void RunThread() {
        MyDevThread DevThread = new MyDevThread();
        DevThread.start();
    }

    /**
     * For each group, every address is matched exactly against the device list. Polled devices and
     * their log areas are collected into two lists that line up index by index. An address with no
     * matching device adds nothing. A group whose devices are all skipped still starts a BinomRep
     * with empty lists.
     */
    public void RunGroupThreads() {
        for (List<String> lstGroup : lstReceiveGroups) {
            List<Device> lstDevices = new ArrayList<>(lstGroup.size());
            List<JTextArea> lstTextAreas = new ArrayList<>(lstGroup.size());
            for (String sAdr : lstGroup) {
                for (Device dev : vDevices) {
                    if (sAdr.compareTo(dev.GetIpAddr(false)) == 0) {
                        JTextArea jta = GetTextArea(dev.GetIpAddr(false));
                        if (jta != null) {
                            if (dev.GetDownloadFiles()) {
                                lstDevices.add(dev);
                                lstTextAreas.add(jta);
                                break;
                            } else
                            {
                                // A skipped device gets a status in the table and a line in its
                                // own tab. It is not added to the group lists.
                                SetCurDescription(dev.GetIpAddr(false), "Не опрашивается.");
                                jta.append("Не опрашивается.");
                            }
                        }
                        // Stops at the first device with this address, so a duplicate address
                        // later in vDevices is never considered.
                        break;
                    }
                }
            }
            BinomRep DevThread = new BinomRep(lstDevices, lstTextAreas, tblDevices);
            DevThread.start();            
        }
    }

    /**
     * Updates column 1 of the first row whose address matches, ignoring case. Nothing changes when
     * no row matches.
     */
    private void SetCurDescription(String sIpAdr, String sDescr) {
        for (int i = 0; i < tblDevices.getRowCount(); i++) {
            String sAdr = tblDevices.getValueAt(i, 0).toString();
            if (sIpAdr.compareToIgnoreCase(sAdr) == 0) {
                tblDevices.setValueAt(sDescr, i, 1);
                break;
            }
        }
    }

    /**
     * Starts an independent BinomRep for each device whose download flag is on. Devices without a
     * log tab are skipped silently.
     */
    public void RunThreads() {
        for (Device dev : vDevices) {
            JTextArea jta = GetTextArea(dev.GetIpAddr(false));
            if (jta == null)
                continue;
            if (dev.GetDownloadFiles())
            {
                BinomRep DevThread = new BinomRep(dev, jta, tblDevices);
                DevThread.start();
            } else
            {
                SetCurDescription(dev.GetIpAddr(false), "Не опрашивается.");
                jta.append("Не опрашивается.");
            }
        }
    }

    /**
     * Scans the first vDevices.size() tabs, which in group and multi mode equals the tab count. It
     * compares each title exactly with the address. For example, the second device's address
     * matches tab 1 and returns that tab's area. It returns null when no title matches.
     */
    private JTextArea GetTextArea(String sIpAdr) {
        for (int n = 0; n < vDevices.size(); n++) {
            if (jTabbedPaneLog.getTitleAt(n).compareTo(sIpAdr) == 0) {
                JScrollPane jp = (JScrollPane) jTabbedPaneLog.getComponentAt(n);
                JViewport viewport = jp.getViewport();
                // Each tab is a JScrollPane whose viewport holds the JTextArea as its first child,
                // as ReadDevXml builds it.
                JTextArea jta = (JTextArea) viewport.getComponent(0);
                return jta;
            }
        }
        return null;
    }
}
