/*
 * Loads the login contexts stored under the PRM global at subscripts TI, KIM, loginContext, keeps
 * those belonging to one account in static state, and shows them in a modal table dialog with add,
 * edit and delete buttons. readLoginContextInformation fills a map from numeric subscript to
 * LoginContext and an ascending list of the same subscripts, and every button handler turns a
 * selected model row into a subscript through that list. Separate static helpers compute the next
 * free subscript, write one context as a set of child globals, and kill one context subtree with a
 * MUMPS command. Each helper reports "SUCCESS" or "ERROR&&" followed by a message, and callers
 * split off that prefix to show an error dialog. After a delete, the state is read again and a new
 * table model is installed.
 */
package de.dalredor.EVAClient.module.kim.admin;

import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAClient.module.kim.ui.login.LoginContext;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;

import org.jdesktop.swingx.JXTable;

/**
 * Contains the GUI components and the database access methods for displaying and managing the login contexts.
 */
public class LoginContextOverviewDialog extends JDialog {
    
    /**
     * Maps each numeric loginContext subscript to its parsed context; replaced by a new map on
     * every successful read, and static, so all instances share it.
     */
    private static Map<Integer, LoginContext> mapLoginContexts;
    /**
     * The same subscripts in ascending order; the handlers use a model row number as a position in
     * this list, so a row's position must match its subscript's position here.
     */
    private static List<Integer> listIndices;
    /**
     * Current model of the table; static and exposed through a getter and setter so it can be
     * swapped without a dialog reference.
     */
    private static LoginContextTableModel tableModelLoginContexts;
    /**
     * The table built by showComponents; static, so a later showComponents call replaces it for
     * every holder of the getter.
     */
    private static JXTable tableLoginContexts;
    
    /**
     * Builds an empty modal dialog owned by the main frame that is disposed on close; the content
     * is only created by showComponents.
     */
    public LoginContextOverviewDialog() {
        super(KIM.evaClient.getMainFrame(), true);
        
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        
        setTitle("Aufrufkontexte");
    }
    
    /**
     * Fetches the whole loginContext subtree first and only then checks the account, so a
     * connection failure is reported even for a null account. A null account or username returns
     * an error before the map and list are reset, which leaves the previous contents in place.
     * Only entries whose accountId equals the account's index are kept.
     */
    public static String readLoginContextInformation(Account account) {
        try {
            Globals accountGlobals =
                KIM.evaConnector.getGlobals(KIM.uci, "PRM", 5, new String[]{"TI", "KIM", "loginContext"});
            
            if ((account == null) || (account.getUsername() == null)) {
                return "ERROR&&Fehler beim Einlesen der Aufrufkontexte: KIM-Mailadresse nicht gefunden.";
            }
            
            mapLoginContexts = new HashMap<>();
            listIndices = new ArrayList<>();
            GlobalMap accountGMap;
            String accountId;
            String idString;
            int index, position;
            String value;
            LoginContext ctx;
            GlobalMap testVorhanden;
            
            // Walks the direct children of loginContext; keys that are not all digits, such as
            // "eAU" or "-1", are skipped because the pattern accepts only digits.
            for (Map.Entry<String, GlobalMap> entry : accountGlobals.getGlobalMap().getGlobalMap().entrySet()) {
                idString = entry.getKey();
                if (!idString.matches("\\d+")) {
                    continue;
                }
                index = Integer.parseInt(idString);
                
                accountGMap = accountGlobals.getGlobalMap().get(idString);
                
                // ... aber nur wenn accountId existiert ...
                testVorhanden = accountGMap.get("accountId");
                // A child without an accountId node or without a value there cannot be matched to
                // an account, so it is ignored.
                if ((testVorhanden == null) || (testVorhanden.getValue() == null)) {
                    continue;
                }
                accountId = testVorhanden.getValue().getValue();
                
                // ... aufgerufen von verwaltetem Konto
                if (!accountId.matches("\\d+")) {
                    continue;
                }
                // The comparison is numeric, so a stored accountId of "07" matches an account with
                // index 7.
                if (Integer.parseInt(accountId) != account.getIndex()) {
                    continue;
                }
                
                // Each field whose node or value is missing becomes an empty string rather than
                // null; the user name comes from the account, not from the stored data.
                ctx = new LoginContext();
                
                testVorhanden = accountGMap.get("clientmodulIpAddress");
                value = ((testVorhanden != null) && (testVorhanden.getValue() != null)) ? testVorhanden.getValue().getValue() : "";
                ctx.setClientmodulIpAddress(value);
                testVorhanden = accountGMap.get("clientmodulSmtpPort");
                value = ((testVorhanden != null) && (testVorhanden.getValue() != null)) ? testVorhanden.getValue().getValue() : "";
                ctx.setClientmodulSmtpPort(value);
                testVorhanden = accountGMap.get("clientmodulPop3Port");
                value = ((testVorhanden != null) && (testVorhanden.getValue() != null)) ? testVorhanden.getValue().getValue() : "";
                ctx.setClientmodulPop3Port(value);
                testVorhanden = accountGMap.get("mailserverDomain");
                value = ((testVorhanden != null) && (testVorhanden.getValue() != null)) ? testVorhanden.getValue().getValue() : "";
                ctx.setMailserverDomain(value);
                testVorhanden = accountGMap.get("mailserverSmtpPort");
                value = ((testVorhanden != null) && (testVorhanden.getValue() != null)) ? testVorhanden.getValue().getValue() : "";
                ctx.setMailserverSmtpPort(value);
                testVorhanden = accountGMap.get("mailserverPop3Port");
                value = ((testVorhanden != null) && (testVorhanden.getValue() != null)) ? testVorhanden.getValue().getValue() : "";
                ctx.setMailserverPop3Port(value);
                testVorhanden = accountGMap.get("mandantId");
                value = ((testVorhanden != null) && (testVorhanden.getValue() != null)) ? testVorhanden.getValue().getValue() : "";
                ctx.setMandantId(value);
                testVorhanden = accountGMap.get("clientSystemId");
                value = ((testVorhanden != null) && (testVorhanden.getValue() != null)) ? testVorhanden.getValue().getValue() : "";
                ctx.setClientSystemId(value);
                testVorhanden = accountGMap.get("workplaceId");
                value = ((testVorhanden != null) && (testVorhanden.getValue() != null)) ? testVorhanden.getValue().getValue() : "";
                ctx.setWorkplaceId(value);
                testVorhanden = accountGMap.get("userId");
                value = ((testVorhanden != null) && (testVorhanden.getValue() != null)) ? testVorhanden.getValue().getValue() : "";
                ctx.setUserId(value);
                ctx.setUserName(account.getUsername());
                
                // Map keys are unique, so each subscript yields exactly one entry and one list
                // element.
                mapLoginContexts.put(index, ctx);
                
                // add index sorted, ascending
                position = listIndices.size();
                while ((position > 0) && (listIndices.get(position - 1) > index)) {
                    position--;
                }
                listIndices.add(position, index);
            }
            
            // Also returned when no context matches, leaving an empty map and list and an empty
            // table.
            return "SUCCESS";
        } catch (RemoteException | MumpsExecuteException ex) {
            // The message is logged at SEVERE and returned after the ERROR&& prefix, which
            // showComponents strips for display.
            String message = "Fehler beim Lesen der Aufrufkontextdaten: " + ex.getMessage();
            KIM.logger.log(Level.SEVERE, message, ex);
            return "ERROR&&" + message;
        }
    }
    
    /**
     * Returns a fresh model with five headers on every call; callers install it on the table
     * themselves.
     */
    public static LoginContextTableModel createLoginContextTableModel() {
        String[] columnNames = {"Nr.", "KIM-Mailadresse", "Mandanten-Id", "Clientsystem-Id", "Arbeitsplatz-Id"};
        return new LoginContextTableModel(columnNames);
    }
    
    /**
     * Returns the greatest numeric child subscript plus one, for example 4 for keys 1, 3 and
     * "eAU", and 1 when no numeric key exists. On a remote or MUMPS error it logs and returns 0,
     * which callers must treat as failure, since a valid result is at least 1. It uses the passed
     * connector and uci rather than the KIM statics.
     */
    public static int getLoginContextIndex(EVAConnector evaConnector, String uci) {
        try {
            Globals loginContextGlobals =
                evaConnector.getGlobals(uci, "PRM", 3, new String[]{"TI", "KIM", "loginContext"});
            int greatestKey = 0;
            int currentKey;
            
            for (Map.Entry<String, GlobalMap> entry : loginContextGlobals.getGlobalMap().getGlobalMap().entrySet()) {
                String key = entry.getKey();
                
                if (!key.matches("\\d+")) {
                    continue;
                }
                
                currentKey = Integer.parseInt(key);
                
                if (currentKey > greatestKey) {
                    greatestKey = currentKey;
                }
            }
            
            return greatestKey + 1;
        } catch (RemoteException | MumpsExecuteException ex) {
            String message = "Fehler bei der Bestimmung des Index: " + ex.getMessage();
            KIM.logger.log(Level.SEVERE, message, ex);
            return 0;
        }
    }
    
    /**
     * Writes each field of ctx as a child global under loginContext, ctxIndex in one setGlobals
     * call, storing accountIndex as the accountId that readLoginContextInformation later compares.
     * The HTTP port and konnektorId are written here but are not loaded by
     * readLoginContextInformation, and the user name is not written at all. When eauContext is
     * true, the eAU loginContextId is then set to ctxIndex through the KIM connector. If that
     * command fails, the context is already stored, yet ERROR is returned.
     */
    public static String insertLoginContext(EVAConnector evaConnector, String uci, LoginContext ctx, int ctxIndex,
            int accountIndex, String clientmodulHttpPort, boolean eauContext) {
        Globals ctxGlobals = new Globals("PRM", new String[]{"TI", "KIM", "loginContext", String.valueOf(ctxIndex)});
        Global accountId = new Global(new String[]{"accountId"});
        accountId.setValue(String.valueOf(accountIndex));
        ctxGlobals.addGlobal(accountId);
        Global clientSystemId = new Global(new String[]{"clientSystemId"});
        clientSystemId.setValue(ctx.getClientSystemId());
        ctxGlobals.addGlobal(clientSystemId);
        Global clientmodulHttpPortGlobal = new Global(new String[]{"clientmodulHttpPort"});
        clientmodulHttpPortGlobal.setValue(clientmodulHttpPort);
        ctxGlobals.addGlobal(clientmodulHttpPortGlobal);
        Global clientmodulIpAddress = new Global(new String[]{"clientmodulIpAddress"});
        clientmodulIpAddress.setValue(ctx.getClientmodulIpAddress());
        ctxGlobals.addGlobal(clientmodulIpAddress);
        Global clientmodulPop3Port = new Global(new String[]{"clientmodulPop3Port"});
        clientmodulPop3Port.setValue(ctx.getClientmodulPop3Port());
        ctxGlobals.addGlobal(clientmodulPop3Port);
        Global clientmodulSmtpPort = new Global(new String[]{"clientmodulSmtpPort"});
        clientmodulSmtpPort.setValue(ctx.getClientmodulSmtpPort());
        ctxGlobals.addGlobal(clientmodulSmtpPort);
        Global konnektorId = new Global(new String[]{"konnektorId"});
        konnektorId.setValue(ctx.getKonnektorId());
        ctxGlobals.addGlobal(konnektorId);
        Global mailserverDomain = new Global(new String[]{"mailserverDomain"});
        mailserverDomain.setValue(ctx.getMailserverDomain());
        ctxGlobals.addGlobal(mailserverDomain);
        Global mailserverPop3Port = new Global(new String[]{"mailserverPop3Port"});
        mailserverPop3Port.setValue(ctx.getMailserverPop3Port());
        ctxGlobals.addGlobal(mailserverPop3Port);
        Global mailserverSmtpPort = new Global(new String[]{"mailserverSmtpPort"});
        mailserverSmtpPort.setValue(ctx.getMailserverSmtpPort());
        ctxGlobals.addGlobal(mailserverSmtpPort);
        Global mandantId = new Global(new String[]{"mandantId"});
        mandantId.setValue(ctx.getMandantId());
        ctxGlobals.addGlobal(mandantId);
        Global workplaceId = new Global(new String[]{"workplaceId"});
        workplaceId.setValue(ctx.getWorkplaceId());
        ctxGlobals.addGlobal(workplaceId);
        Global userId = new Global(new String[]{"userId"});
        userId.setValue(ctx.getUserId());
        ctxGlobals.addGlobal(userId);
        
        try {
            evaConnector.setGlobals(uci, ctxGlobals);
            
            if (eauContext) {
                // Runs only after setGlobals succeeded, so a failed write never repoints the eAU
                // entry.
                KIM.evaConnector.executeCommand(KIM.uci, "S ^PRM(\"TI\",\"KIM\",\"eAU\",\"loginContextId\")=" + ctxIndex);
            }
            
            return "SUCCESS";
        } catch (RemoteException | MumpsExecuteException ex) {
            String message = "Fehler beim Schreiben des Aufrufkontexts in die Datenbank: " + ex.getMessage();
            KIM.logger.log(Level.SEVERE, message, ex);
            return "ERROR&&" + message;
        }
    }
    
    public static String deleteLoginContext(int index) {
        try {
            // Kills the whole subtree of that subscript, including all of its child fields,
            // through the KIM connector and uci.
            KIM.evaConnector.executeCommand(KIM.uci, "K ^PRM(\"TI\",\"KIM\",\"loginContext\"," + index + ")");
            return "SUCCESS";
        } catch (RemoteException | MumpsExecuteException ex) {
            String message = "Fehler beim Löschen des Benutzerkontos: " + ex.getMessage();
            KIM.logger.log(Level.SEVERE, message, ex);
            return "ERROR&&" + message;
        }
    }
    
    /**
     * Reads the account's contexts first and on failure shows an error dialog and returns without
     * building or showing this dialog.
     */
    public void showComponents(Account account) {
        String returnRead = readLoginContextInformation(account);
        
        if ((returnRead == null) || ("".equals(returnRead))) {
            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, JOptionPane.ERROR_MESSAGE, "KIM", "Lesen der Aufrufkontextdaten",
                "Beim Lesen der Aufrufkontextdaten ist ein unerwarteter Fehler aufgetreten.");
            return;
        } else if (returnRead.startsWith("ERROR&&")) {
            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, JOptionPane.ERROR_MESSAGE, "KIM", "Lesen der Aufrufkontextdaten",
                returnRead.split("ERROR&&")[1]);
            return;
        }
        
        // Sizes scale with the client font factor: with 1.5 the rows are 45 pixels high, the first
        // column 30 wide and the scroll area 1200 by 600.
        float skalierung = KIM.evaClient.getFontSizeFactor();
        
        tableModelLoginContexts = createLoginContextTableModel();
        tableLoginContexts = new JXTable(tableModelLoginContexts);
        tableLoginContexts.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tableLoginContexts.setRowHeight((int) (skalierung * 30f));
        tableLoginContexts.getColumn(0).setPreferredWidth((int) (skalierung * 20f));
        JScrollPane scrTableLoginContexts = new JScrollPane(tableLoginContexts);
        scrTableLoginContexts.setPreferredSize(new Dimension((int) (skalierung * 800f), (int) (skalierung * 400f)));
        
        JButton btnSchliessen = new JButton("Schließen", Icons.getSmallImageIcon("actions", "dialog-cancel"));
        JButton btnNeu = new JButton("Aufrufkontext hinzufügen", Icons.getSmallImageIcon("actions", "list-add"));
        JButton btnBearbeiten = new JButton("Bearbeiten", Icons.getSmallImageIcon("actions", "document-edit"));
        btnBearbeiten.setEnabled(false);
        JButton btnLoeschen = new JButton("Löschen", Icons.getSmallImageIcon("actions", "edit-delete"));
        // Edit and delete start disabled and are toggled by the selection listener below.
        btnLoeschen.setEnabled(false);
        
        btnSchliessen.addActionListener(e -> dispose());
        // Binds Enter on the focused button to the listener added just above, so Enter acts like a
        // click; this relies on that listener being the first in the array.
        btnSchliessen.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        btnSchliessen.getActionMap().put("ENTER", new AbstractAction() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                btnSchliessen.getActionListeners()[0].actionPerformed(e);
            }
        });
        btnNeu.addActionListener(e -> {
            // 0 is the error result of getLoginContextIndex, since any successful lookup returns
            // at least 1.
            int ctxIndex = getLoginContextIndex(KIM.evaConnector, KIM.uci);
            if (ctxIndex == 0) {
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, JOptionPane.ERROR_MESSAGE, "KIM", "Aufrufkontext hinzufügen",
                    "Bei der Bestimmung des Aufrufkontext-Index ist ein Fehler aufgetreten.");
                return;
            }
            
            LoginContextDialog dialog = new LoginContextDialog();
            // A null context with a fresh subscript is what distinguishes adding from the edit
            // calls below, which pass a stored context.
            dialog.showComponents(null, ctxIndex, account);
        });
        btnNeu.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        btnNeu.getActionMap().put("ENTER", new AbstractAction() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                btnNeu.getActionListeners()[0].actionPerformed(e);
            }
        });
        btnBearbeiten.addActionListener(e -> {
            int tableRow = tableLoginContexts.getSelectedRow();
            if (tableRow > -1) {
                // The selected view row is converted because JXTable can sort or filter its view,
                // and listIndices is ordered by model row, not by view row.
                int modelRow = tableLoginContexts.convertRowIndexToModel(tableRow);
                if (modelRow > -1) {
                    int ctxIndex = listIndices.get(modelRow);
                    
                    // The guard skips subscripts of 0 or lower, though the read only stores digit
                    // keys.
                    if (ctxIndex > 0) {
                        LoginContext loginContext = mapLoginContexts.get(ctxIndex);
                        
                        LoginContextDialog dialog = new LoginContextDialog();
                        dialog.showComponents(loginContext, ctxIndex, account);
                    }
                }
            }
        });
        btnBearbeiten.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        btnBearbeiten.getActionMap().put("ENTER", new AbstractAction() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                btnBearbeiten.getActionListeners()[0].actionPerformed(e);
            }
        });
        btnLoeschen.addActionListener(e -> {
            int tableRow = tableLoginContexts.getSelectedRow();
            if (tableRow > -1) {
                int modelRow = tableLoginContexts.convertRowIndexToModel(tableRow);
                if (modelRow > -1) {
                    String answer;
                    String returnValue;
                    int index = listIndices.get(modelRow);
                    
                    if (index > 0) {
                        answer = EvaJnaDialog.getInstance(KIM.evaClient).showDialog(this, null, "KIM", "Aufrufkontext löschen",
                            "Wollen Sie diesen Aufrufkontext wirklich löschen?", "1", false, null);
                        
                        // Any answer other than "2" cancels, so closing the question dialog leaves
                        // the context in place.
                        if (!"2".equals(answer)) {
                            return;
                        }
                        
                        returnValue = deleteLoginContext(index);
                        
                        if ((returnValue == null) || ("".equals(returnValue))) {
                            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, JOptionPane.ERROR_MESSAGE, "KIM",
                                "Aufrufkontext löschen",
                                "Beim Löschen des Aufrufkontexts aus der Datenbank ist ein unerwarteter Fehler aufgetreten.");
                            return;
                        } else if (returnValue.startsWith("ERROR&&")) {
                            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, JOptionPane.ERROR_MESSAGE, "KIM", "Aufrufkontext löschen",
                                returnValue.split("ERROR&&")[1]);
                            return;
                        }
                        
                        // Rebuilds map and list from the database so their order matches the new
                        // model; the result of this read is not checked.
                        readLoginContextInformation(account);
                        
                        // The setter only replaces the static field, so the table must also be
                        // given the model explicitly on the next line.
                        setTableModelLoginContexts(createLoginContextTableModel());
                        getTableLoginContexts().setModel(getTableModelLoginContexts());
                    }
                }
            }
        });
        btnLoeschen.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        btnLoeschen.getActionMap().put("ENTER", new AbstractAction() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                btnLoeschen.getActionListeners()[0].actionPerformed(e);
            }
        });
        ListSelectionModel lsModelLoginContexts = tableLoginContexts.getSelectionModel();
        // Edit and delete are usable only while a row is selected, since both look up the selected
        // row.
        lsModelLoginContexts.addListSelectionListener(e -> {
            boolean selectionNotEmpty = !lsModelLoginContexts.isSelectionEmpty();
            btnBearbeiten.setEnabled(selectionNotEmpty);
            btnLoeschen.setEnabled(selectionNotEmpty);
        });
        tableLoginContexts.addMouseListener(new MouseAdapter() {
            
            @Override
            public void mousePressed(MouseEvent mouseEvent) {
                int tableRow = tableLoginContexts.getSelectedRow();
                
                // A double click on a selected row opens the same edit dialog as the Bearbeiten
                // button, using the same view-to-model conversion.
                if (mouseEvent.getClickCount() == 2 && tableRow > -1) {
                    int modelRow = tableLoginContexts.convertRowIndexToModel(tableRow);
                    
                    if (modelRow > -1) {
                        int index = listIndices.get(modelRow);
                        
                        if (index > 0) {
                            LoginContext loginContext = mapLoginContexts.get(index);
                            
                            LoginContextDialog dialog = new LoginContextDialog();
                            dialog.showComponents(loginContext, index, account);
                        }
                    }
                }
            }
        });
        
        JPanel buttonPanel = new JPanel();
        buttonPanel.add(btnNeu);
        buttonPanel.add(btnBearbeiten);
        buttonPanel.add(btnLoeschen);
        buttonPanel.add(btnSchliessen);
        
        // Buttons go to the bottom and the scrollable table fills the centre; pack sizes the
        // dialog from the preferred sizes set above.
        setLayout(new BorderLayout());
        add(buttonPanel, BorderLayout.SOUTH);
        add(scrTableLoginContexts, BorderLayout.CENTER);
        
        pack();
        setLocationRelativeTo(KIM.evaClient.getMainFrame());
        // The dialog is modal, so this call blocks until it is closed.
        setVisible(true);
    }
    
    /**
     * Returns the live static map, not a copy; it is replaced on each successful read.
     */
    public static Map<Integer, LoginContext> getMapLoginContexts() {
        return mapLoginContexts;
    }
    
    /**
     * Returns the live ascending list, not a copy.
     */
    public static List<Integer> getListIndices() {
        return listIndices;
    }
    
    public static LoginContextTableModel getTableModelLoginContexts() {
        return tableModelLoginContexts;
    }
    
    public static JXTable getTableLoginContexts() {
        return tableLoginContexts;
    }
    
    /**
     * Replaces only the shared field; the table keeps its old model until setModel is called with
     * this one.
     */
    public static void setTableModelLoginContexts(LoginContextTableModel tableModelLoginContexts) {
        LoginContextOverviewDialog.tableModelLoginContexts = tableModelLoginContexts;
    }
    
}
