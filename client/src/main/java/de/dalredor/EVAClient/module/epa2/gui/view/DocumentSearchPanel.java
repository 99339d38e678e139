/*
 * Builds a Swing form for entering document search criteria and lays it out in one GridBagLayout
 * grid, centered between two filler panels. The form has eight criteria that each combine a label,
 * an editable ArgumentList and an add button, plus three from/to date ranges and a free-text title
 * field. Each add button opens an AddArgumentsDialog just below itself, bound to that criterion's
 * ArgumentList and a Mapping2 document property. Date fields are read-only and are filled only
 * through a date chooser dialog. Every gap and size is scaled by the client's font size factor,
 * and the search button calls search().
 */
package de.dalredor.EVAClient.module.epa2.gui.view;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EVADateChooserDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.Misc;
import de.dalredor.EVAClient.module.epa2.gui.component.ArgumentList;
import de.dalredor.EVAClient.module.epa2.gui.dialog.AddArgumentsDialog;
import de.dalredor.EVAClient.module.epa2.mapping.Mapping2;
import de.dalredor.EVAClient.module.epa2.util.Constants;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.text.SimpleDateFormat;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class DocumentSearchPanel extends JPanel implements ViewPanel{

    /**
     * Source of the font size factor used for all scaling, and passed on to the add-arguments and
     * date chooser dialogs.
     */
    private final EVAClientInterface evaClient;
    
    /**
     * Inner grid holding every criterion row. Column 0 holds labels, column 1 holds lists or
     * fields, and column 2 holds add buttons.
     */
    private final JPanel mainPanel = new JPanel();
    /**
     * These panels are not final because initComponents assigns them. Each add-button lambda reads
     * its field only when clicked, which is after the assignment has completed.
     */
    private ArgumentsPanel apClassCode;
    private ArgumentsPanel apTypeCode;
    private ArgumentsPanel apPracticeSettingCode;
    private ArgumentsPanel apAuthor;
    /**
     * Each DateField carries the query key it belongs to. The fields are created in the
     * constructor because initComponents adds them to the layout.
     */
    private final DateField dfCreationTimeFrom;
    private final DateField dfCreationTimeTo;
    private final JTextField tfTitle = new JTextField();
    private ArgumentsPanel apHealthCareFacilityTypeCode;
    private ArgumentsPanel apConfidalityCode;
    private ArgumentsPanel apFormatCode;
    private ArgumentsPanel apEventCodeList;
    private final DateField dfServiceStartFrom;
    private final DateField dfServiceStartTo;
    private final DateField dfServiceEndFrom;
    private final DateField dfServiceEndTo;
    private final JButton btSearchDocuments = new JButton("Dokumente suchen");
    
    /**
     * The date fields must exist before initComponents runs, because addTimePeriodToLayout places
     * them in the grid. updateComponentTreeUI is called after the whole tree is built, so the
     * current look and feel reaches every child component.
     */
    public DocumentSearchPanel(EVAClientInterface evaClient) {
        
        this.evaClient = evaClient;
        dfCreationTimeFrom = new DateField("$XDSDocumentEntryCreationTimeFrom");
        dfCreationTimeTo = new DateField("$XDSDocumentEntryCreationTimeTo");
        dfServiceStartFrom = new DateField("$XDSDocumentEntryServiceStartTimeFrom");
        dfServiceStartTo = new DateField("$XDSDocumentEntryServiceStartTimeTo");
        dfServiceEndFrom = new DateField("$XDSDocumentEntryServiceStopTimeFrom");
        dfServiceEndTo = new DateField("$XDSDocumentEntryServiceStopTimeTo");
        initComponents();
        SwingUtilities.updateComponentTreeUI(this);
    }
    
    private void initComponents() {
        
        // Gaps are truncated to int after scaling. For example, a factor of 1.5 gives smallGap 7,
        // mediumGap 12 and largeGap 33.
        final int smallGap = (int) (5f * evaClient.getFontSizeFactor());
        final int mediumGap = (int) (8f * evaClient.getFontSizeFactor());
        final int largeGap = (int) (22f * evaClient.getFontSizeFactor());
        
        // prepare components
        apClassCode = new ArgumentsPanel("Klassifizierung", () -> AddArgumentsDialog.getInstance(evaClient, apClassCode.getAddArgumentsDialogLocation(), apClassCode.getArgumentList(), Mapping2.EPADocumentProperty.CLASS_CODE).setVisible(true));
        apTypeCode = new ArgumentsPanel("Art", () -> AddArgumentsDialog.getInstance(evaClient, apTypeCode.getAddArgumentsDialogLocation(), apTypeCode.getArgumentList(), Mapping2.EPADocumentProperty.TYPE_CODE).setVisible(true));
        apPracticeSettingCode = new ArgumentsPanel("Fachrichtung", () -> AddArgumentsDialog.getInstance(evaClient, apPracticeSettingCode.getAddArgumentsDialogLocation(), apPracticeSettingCode.getArgumentList(), Mapping2.EPADocumentProperty.PRACTICE_SETTING_CODE).setVisible(true));
        apAuthor = new ArgumentsPanel("Autor(en)", () -> AddArgumentsDialog.getInstance(evaClient, apAuthor.getAddArgumentsDialogLocation(), apAuthor.getArgumentList(), Mapping2.EPADocumentProperty.AUTHOR).setVisible(true));
        apHealthCareFacilityTypeCode = new ArgumentsPanel("Einrichtungsart", () -> AddArgumentsDialog.getInstance(evaClient, apHealthCareFacilityTypeCode.getAddArgumentsDialogLocation(), apHealthCareFacilityTypeCode.getArgumentList(), Mapping2.EPADocumentProperty.HEALTHCARE_FACILITY_TYPE_CODE).setVisible(true));
        apConfidalityCode = new ArgumentsPanel("Quelle", () -> AddArgumentsDialog.getInstance(evaClient, apConfidalityCode.getAddArgumentsDialogLocation(), apConfidalityCode.getArgumentList(), Mapping2.EPADocumentProperty.CONFIDENTIALITY_CODE).setVisible(true));
        apFormatCode = new ArgumentsPanel("Format", () -> AddArgumentsDialog.getInstance(evaClient, apFormatCode.getAddArgumentsDialogLocation(), apFormatCode.getArgumentList(), Mapping2.EPADocumentProperty.FORMAT_CODE).setVisible(true));
        apEventCodeList = new ArgumentsPanel("Hinweis", () -> AddArgumentsDialog.getInstance(evaClient, apEventCodeList.getAddArgumentsDialogLocation(), apEventCodeList.getArgumentList(), Mapping2.EPADocumentProperty.EVENT_CODE).setVisible(true));
        
        mainPanel.setLayout(new GridBagLayout());
        // The rows are numbered in the order they are added, and row++ advances after each one.
        // This puts the title field in the row after the creation-time range, and the search
        // button in the first free row after the last range.
        int row = 0;
        addArgumentsPanelToLayout(apClassCode, row++);
        addArgumentsPanelToLayout(apTypeCode, row++);
        addArgumentsPanelToLayout(apPracticeSettingCode, row++);
        addArgumentsPanelToLayout(apAuthor, row++);
        addTimePeriodToLayout("Erstellungszeitpunkt", dfCreationTimeFrom, dfCreationTimeTo, row++);
        // The title row is built inline because it has a plain JTextField instead of an
        // ArgumentsPanel. Its label is anchored LINE_END so it lines up right-aligned with the
        // other labels.
        GridBagConstraints gbc = Misc.createGBC(0, row, 1, new Insets(0, 0, mediumGap, smallGap));
        gbc.anchor = GridBagConstraints.LINE_END;
        mainPanel.add(new JLabel("Titel:"), gbc);
        mainPanel.add(tfTitle, Misc.createGBC(1, row++, GridBagConstraints.RELATIVE, new Insets(0, 0, mediumGap, smallGap)));
        addArgumentsPanelToLayout(apHealthCareFacilityTypeCode, row++);
        addArgumentsPanelToLayout(apConfidalityCode, row++);
        addArgumentsPanelToLayout(apFormatCode, row++);
        addArgumentsPanelToLayout(apEventCodeList, row++);
        addTimePeriodToLayout("Behandlungsbeginn", dfServiceStartFrom, dfServiceStartTo, row++);
        addTimePeriodToLayout("Behandlungsende", dfServiceEndFrom, dfServiceEndTo, row++);
        // The search button sits in the list column, anchored to the line end. The large top inset
        // separates it from the criteria above.
        gbc = Misc.createGBC(1, row, 1, new Insets(largeGap, 0, 0, 0));
        gbc.anchor = GridBagConstraints.LINE_END;
        mainPanel.add(btSearchDocuments, gbc);
        
        setLayout(new GridBagLayout());
        add(new JPanel(), Misc.createGBC(0, 0, 1)); // fill-panel to make mainPanel centered horizontally
        gbc = Misc.createGBC(1, 0, 1);
        // The mainPanel cell takes all the vertical weight and fills both directions, so extra
        // height goes to the criteria grid.
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.BOTH;
        add(mainPanel, gbc);
        add(new JPanel(), Misc.createGBC(2, 0, 1)); // fill-panel to make mainPanel centered horizontally
        
        
        // All eight argument lists get the same white background and item color from Constants.
        ArgumentsPanel[] argumentPanels = new ArgumentsPanel[]{apClassCode, apTypeCode, apPracticeSettingCode, apAuthor,
            apHealthCareFacilityTypeCode, apConfidalityCode, apFormatCode, apEventCodeList};
        for (ArgumentsPanel argumentPanel : argumentPanels) {
            argumentPanel.getArgumentList().setBackgroundColor(Color.WHITE);
            argumentPanel.getArgumentList().setItemBackgroundColor(Constants.colorItemBackground);
        }
        
        
        // The new font keeps the button's name and style and enlarges it by 5 points.
        btSearchDocuments.setFont(new Font(btSearchDocuments.getFont().getFontName(), btSearchDocuments.getFont().getStyle(), btSearchDocuments.getFont().getSize() + 5));
        btSearchDocuments.setMnemonic('s');
        btSearchDocuments.addActionListener(e -> search());
    }
    
    /**
     * Places one criterion across the three grid columns of the given row. Because the list cell
     * has weighty 1.0 and fills BOTH, the lists share any extra height. The label and button are
     * anchored to the first line, so they stay at the top when a list grows.
     */
    private void addArgumentsPanelToLayout(ArgumentsPanel argumentPanel, int row) {
        
        final int smallestGap = (int) (1f * evaClient.getFontSizeFactor());
        final int smallGap = (int) (5f * evaClient.getFontSizeFactor());
        final int mediumGap = (int) (8f * evaClient.getFontSizeFactor());
        
        // first cell
        GridBagConstraints gbc = Misc.createGBC(0, row, 1, new Insets(smallestGap, 0, mediumGap, smallGap)); // some small padding to the top to make everything centered
        gbc.anchor = GridBagConstraints.FIRST_LINE_END;
        mainPanel.add(argumentPanel.getLabel(), gbc);
        // second cell
        gbc = Misc.createGBC(1, row, GridBagConstraints.RELATIVE, new Insets(0, 0, mediumGap, smallGap));
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        mainPanel.add(argumentPanel.getArgumentList(), gbc);
        // third cell
        gbc = Misc.createGBC(2, row, 1);
        gbc.anchor = GridBagConstraints.FIRST_LINE_START;
        mainPanel.add(argumentPanel.getButton(), gbc);
    }
    
    /**
     * Adds a labelled row of the form "Name: Zwischen [from] und [to]". The row uses a horizontal
     * BoxLayout container that spans three columns from column 1, so it covers the list and button
     * columns.
     */
    private void addTimePeriodToLayout(String name, DateField dfBegin, DateField dfEnd, int row) {
        
        final JLabel lbName = new JLabel(name +":");
        final JLabel lbBetween = new JLabel("Zwischen");
        final JLabel lbAnd = new JLabel("und");
        final int mediumGap = (int) (8f * evaClient.getFontSizeFactor());
        
        GridBagConstraints gbc = Misc.createGBC(0, row, 1, new Insets(0, 0, mediumGap, mediumGap));
        gbc.anchor = GridBagConstraints.LINE_END;
        mainPanel.add(lbName, gbc);
        
        JPanel plContainer = new JPanel();
        plContainer.setLayout(new BoxLayout(plContainer, BoxLayout.X_AXIS));
        plContainer.add(lbBetween);
        plContainer.add(Box.createHorizontalStrut(mediumGap));
        plContainer.add(dfBegin);
        plContainer.add(Box.createHorizontalStrut(mediumGap));
        plContainer.add(lbAnd);
        plContainer.add(Box.createHorizontalStrut(mediumGap));
        plContainer.add(dfEnd);
        mainPanel.add(plContainer, Misc.createGBC(1, row, 3, new Insets(0, mediumGap, mediumGap, 0)));
    }
    
    /**
     * This method starts a query string with the patient insurant id from Constants, followed by a
     * fixed suffix.
     */
    private void search() {
        
        final StringBuilder builder = new StringBuilder();
        
        // add patient id
        builder.append(Constants.PATIENT_INSURANT_ID).append("^^^&1.2.276.0.76.4.8&ISO");
    }
    
    
    
    /**
     * Groups the label, the argument list and the add button for one criterion. The outer class
     * adds the three parts to separate grid cells.
     */
    private class ArgumentsPanel {
        
        private final JLabel lbText = new JLabel();
        /**
         * The list is created with the font size factor, so it scales like the rest of the form.
         */
        private final ArgumentList argumentList = new ArgumentList(true, evaClient.getFontSizeFactor());
        private final JButton btAdd =  new JButton(Icons.getSmallImageIcon("actions", "list-add"));
        
        
        public ArgumentsPanel(String text, AddArgumentsAction addArgumentsAction) {
            
            lbText.setText(text + ":");
            
            // The preferred size is 600x55 and the minimum is 400x40, both scaled. For example, a
            // factor of 1.25 gives 750x68 (55*1.25 = 68.75, truncated) and a minimum of 500x50.
            argumentList.setPreferredSize(new Dimension((int) (600f * evaClient.getFontSizeFactor()), (int) (55f * evaClient.getFontSizeFactor())));
            argumentList.setMinimumSize(new Dimension((int) (400f * evaClient.getFontSizeFactor()), (int) (40f * evaClient.getFontSizeFactor())));
            
            // The button only delegates to the callback, so every criterion supplies its own
            // dialog setup.
            btAdd.addActionListener(e -> addArgumentsAction.addArguments());
        }
        
        public JLabel getLabel() {
            return lbText;
        }
        
        public ArgumentList getArgumentList() {
            return argumentList;
        }
        
        public JButton getButton() {
            return btAdd;
        }
        
        /**
         * Returns the screen position just below the button's lower-left corner, so the dialog
         * opens under the button. This call is only valid while the button is showing on screen,
         * which holds when it is reached from a click.
         */
        public Point getAddArgumentsDialogLocation() {
            
            Point p = btAdd.getLocationOnScreen();
            p.y += btAdd.getHeight();
            return p;
        }
    }
    
    /**
     * Callback that the add button runs to open the dialog for its criterion.
     */
    @FunctionalInterface
    private interface AddArgumentsAction {
        
        void addArguments();
    } 
    
    /**
     * A read-only text field with a calendar button. It holds a formatted date and the query key
     * it belongs to.
     */
    private class DateField extends JPanel {
        
        /**
         * The pattern gives a two-digit day, a two-digit month and a four-digit year, separated by
         * dots.
         */
        private final SimpleDateFormat germanDateFormat = new SimpleDateFormat("dd.MM.yyyy");
        private final String code;
        private final JTextField tfDate = new JTextField();
        private final JButton btChooseDate = new JButton(Icons.getSmallImageIcon("actions", "view-calendar-day"));
        
        public DateField(String code) {
            
            this.code = code;
            
            setLayout(new BoxLayout(this, javax.swing.BoxLayout.X_AXIS));
            add(tfDate);
            add(Box.createHorizontalStrut((int) (1f * evaClient.getFontSizeFactor())));
            add(btChooseDate);
            
            tfDate.setEditable(false);
            // The listener waits until layout has made the field wider than its minimum width. It
            // then freezes that size, clears the placeholder, and switches the text color back to
            // black.
            tfDate.addComponentListener(new ComponentAdapter() {
                
                @Override
                public void componentResized(ComponentEvent e) {
                    
                    if(tfDate.getSize().width > tfDate.getMinimumSize().width) {
                        
                        // if the width of the JTextField should not change anymore then fix it
                        util.Misc.setComponentSize(tfDate, tfDate.getSize());
                        tfDate.revalidate();
                        tfDate.setText("");
                        tfDate.setForeground(Color.BLACK);
                        
                        tfDate.removeComponentListener(this); // needed only once
                    }
                }
            });
            
            // The white placeholder "00.00.0000" is invisible on the field, but it gives the field
            // a preferred width that fits a full date before the size is fixed.
            tfDate.setForeground(Color.WHITE);
            tfDate.setText("00.00.0000");
            
            btChooseDate.addActionListener(e -> {
                // show dialog near the button
                Point dateChooserLocation = btChooseDate.getLocationOnScreen();
                dateChooserLocation.y += btChooseDate.getHeight();
                String date = EVADateChooserDialog.getInstance(evaClient).showDialog(dateChooserLocation, false);
                // Only a value of digits, a comma and digits is converted, for example "123,456".
                // An empty result or any other form clears the field.
                if(date.isEmpty() || !date.matches("\\d+,\\d+")) {
                    // deselect
                    tfDate.setText(""); // needed to show empty string
                }
                else {
                    // get CalendarDate and format to german format
                    tfDate.setText(germanDateFormat.format(MumpsHelper.getCalendarFromHorolog(date).getTime()));
                }
            });
        }
        
        /**
         * Returns the displayed text, which is "" when no date is chosen. Until the first
         * qualifying resize it still returns the placeholder "00.00.0000".
         */
        public String getDate() {
            return tfDate.getText();
        }
        
        /**
         * Returns the query key given at construction, for example
         * "$XDSDocumentEntryCreationTimeFrom".
         */
        public String getCode() {
            return code;
        }
    }
}
