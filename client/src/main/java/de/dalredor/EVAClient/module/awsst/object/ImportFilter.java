/*
 * Loads the AWSST export selection from the database and holds it in four settings objects for all
 * data, appointments, the address book and patient files. read fetches the stored entries under
 * "selection" and dispatches each one by its first index to one of these objects. Further indices
 * route the value to a flag, a period bound or a filtered comma-separated list. read then reports
 * success or a user-facing error as a Result. The objects start with export off, an unbounded
 * period and empty lists, and they keep those defaults for any setting the database does not
 * supply; read must run before the getters reflect stored settings.
 */
package de.dalredor.EVAClient.module.awsst.object;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.module.awsst.util.Misc;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.apache.commons.text.StringEscapeUtils;

public class ImportFilter {
    /**
     * Created once per filter and never replaced, since read only mutates them; references taken
     * from the getters stay current across repeated reads, and settings absent on a later read
     * keep their earlier values.
     */
    private final AllData allData;
    private final Appointments appointments;
    private final AddressBook addressBook;
    private final PatientFiles patientFiles;

    public ImportFilter() {
        super();
        this.allData = new AllData();
        this.appointments = new Appointments();
        this.addressBook = new AddressBook();
        this.patientFiles = new PatientFiles();
    }

    /**
     * Reads the stored selection and applies it, returning a Result built without arguments on
     * success. On a database or remote failure, or when a date cannot be parsed, it returns a
     * Result with a title and an HTML message instead. Settings applied before a failure keep
     * their new values, so the objects may be partly updated when an error Result comes back.
     */
    public Result read(final EVAClient evaClient) {
        Result readExportRowsResult;

        try {
            // @formatter:off
            final List<Global> globals = evaClient.getEVAConnector().getGlobals(
                evaClient.getUCI(),
                "AWSST",
                3,
                new String[]{"selection"}
            ).getGlobals();

            // Each Global carries an index path and a value, and entries are applied in the order
            // returned: when the same path appears twice the later value wins, and paths matched
            // by no case below are ignored without error.
            for (Global global : globals) {
                final String[] indices = global.getIndizes();

                // Entries without any index are skipped, which also keeps the indices[0] access in
                // range.
                if (indices.length >= 1) {
                    switch (indices[0]) {
                        case "all data": {
                            if (indices.length == 1) {
                                // Only the exact value "X" turns export on; any other value,
                                // including "x" or " X", sets it to false.
                                this.allData.setExport(global.getValue().equals("X"));
                            } else if (indices.length == 3 && indices[1].equals("time period") && !global.getValue().trim().isEmpty()) {
                                // Reached only for the path all data / time period / start or end
                                // with a non-blank value, so a blank value leaves the default
                                // bound in place. The untrimmed value is what gets parsed, and a
                                // DateTimeParseException thrown here ends the whole read in its
                                // handler.
                                if (indices[2].equals("start"))
                                    this.allData.setPeriodStart(Misc.parseDate(global.getValue()));
                                else if (indices[2].equals("end"))
                                    this.allData.setPeriodEnd(Misc.parseDate(global.getValue()));
                            }
                            break;
                        }
                        case "appointments": {
                            if (indices.length == 1) {
                                this.appointments.setExport(global.getValue().equals("X"));
                            } else if (indices.length >= 2) {
                                // Dispatches on the second index; an unknown second index has no
                                // effect.
                                switch (indices[1]) {
                                    case "time period": {
                                        // Needs exactly three indices, and the third must be start
                                        // or end; any other shape leaves the period unchanged.
                                        if (indices.length == 3 && !global.getValue().trim().isEmpty()) {
                                            if (indices[2].equals("start"))
                                                this.appointments.setPeriodStart(Misc.parseDate(global.getValue()));
                                            else if (indices[2].equals("end"))
                                                this.appointments.setPeriodEnd(Misc.parseDate(global.getValue()));
                                        }
                                        break;
                                    }
                                    case "practitioner": {
                                        // Replaces the list rather than adding to it: the value is
                                        // split on commas, each part trimmed and empty parts
                                        // dropped, so "A, ,B" gives [A, B] and an empty value
                                        // gives an empty list.
                                        this.appointments.setPractitioners(Arrays.stream(global.getValue().split(","))
                                            .map(String::trim)
                                            .filter((practitioner -> !practitioner.isEmpty()))
                                            .collect(Collectors.toCollection(ArrayList::new))
                                        );
                                        break;
                                    }
                                    case "BSNR": {
                                        // Keeps only parts that are exactly nine digits after
                                        // trimming: "123456789, 12345" yields just the first part,
                                        // and the list is replaced even when no part passes.
                                        this.appointments.setBSNRs(Arrays.stream(global.getValue().split(","))
                                            .map(String::trim)
                                            .filter((bsnr -> bsnr.matches("\\d{9}")))
                                            .collect(Collectors.toCollection(ArrayList::new))
                                        );
                                        break;
                                    }
                                    case "PNR": {
                                        // Accepts an optional leading T, any number of zeros, then
                                        // a non-zero digit and further digits, so "T00042" and
                                        // "17" pass while "0", "T0" and "17a" are dropped.
                                        this.appointments.setPatients(Arrays.stream(global.getValue().split(","))
                                            .map(String::trim)
                                            .filter((patientNumber -> patientNumber.matches("T?0*[1-9]\\d*")))
                                            .collect(Collectors.toCollection(ArrayList::new))
                                        );
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                        // The address book takes only an export flag and a practitioner list; it
                        // has no period, and a practitioner path with extra indices is ignored.
                        case "address book": {
                            if (indices.length == 1) {
                                this.addressBook.setExport(global.getValue().equals("X"));
                            } else if (indices.length == 2 && indices[1].equals("practitioner")) {
                                // Same splitting and empty-part filtering as the appointment
                                // practitioner list.
                                this.addressBook.setPractitioners(Arrays.stream(global.getValue().split(","))
                                    .map(String::trim)
                                    .filter((practitioner -> !practitioner.isEmpty()))
                                    .collect(Collectors.toCollection(ArrayList::new))
                                );
                            }
                            break;
                        }
                        // Accepts the same sub-keys as appointments, plus an appointments flag
                        // that only patient files have.
                        case "patient files": {
                            if (indices.length == 1) {
                                this.patientFiles.setExport(global.getValue().equals("X"));
                            } else if (indices.length >= 2) {
                                switch (indices[1]) {
                                    case "time period": {
                                        if (indices.length == 3 && !global.getValue().trim().isEmpty()) {
                                            if (indices[2].equals("start"))
                                                this.patientFiles.setPeriodStart(Misc.parseDate(global.getValue()));
                                            else if (indices[2].equals("end"))
                                                this.patientFiles.setPeriodEnd(Misc.parseDate(global.getValue()));
                                        }
                                        break;
                                    }
                                    case "practitioner": {
                                        this.patientFiles.setPractitioners(Arrays.stream(global.getValue().split(","))
                                            .map(String::trim)
                                            .filter((practitioner -> !practitioner.isEmpty()))
                                            .collect(Collectors.toCollection(ArrayList::new))
                                        );
                                        break;
                                    }
                                    case "BSNR": {
                                        // The BSNR and PNR patterns here repeat the appointment
                                        // ones; changing one copy without the other makes the two
                                        // sections accept different values.
                                        this.patientFiles.setBSNRs(Arrays.stream(global.getValue().split(","))
                                            .map(String::trim)
                                            .filter((bsnr -> bsnr.matches("\\d{9}")))
                                            .collect(Collectors.toCollection(ArrayList::new))
                                        );
                                        break;
                                    }
                                    case "PNR": {
                                        this.patientFiles.setPatients(Arrays.stream(global.getValue().split(","))
                                            .map(String::trim)
                                            .filter((patientNumber -> patientNumber.matches("T?0*[1-9]\\d*")))
                                            .collect(Collectors.toCollection(ArrayList::new))
                                        );
                                        break;
                                    }
                                    case "appointments": {
                                        // Sets PatientFiles.exportAppointments, which is separate
                                        // from the top-level appointments export flag; the same
                                        // exact-"X" rule applies.
                                        this.patientFiles.setExportAppointments(global.getValue().equals("X"));
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                    }
                }
            }
            // @formatter:on
            readExportRowsResult = new Result();
        } catch (MumpsExecuteException | RemoteException ex) {
            // Database and remote-call failures are logged with the exception and become a Result
            // whose German message asks to retry later; the message contains a <br> tag and is
            // therefore HTML.
            evaClient.getLogger().log(
                Level.SEVERE,
                "AWSST-Einstellungen konnten nicht aus der Datenbank gelesen werden",
                ex
            );
            readExportRowsResult = new Result(
                "Datenbankfehler",
                "Die AWSST-Einstellungen konnten nicht aus der Datenbank gelesen werden." +
                    "<br>Bitte versuchen Sie es später erneut."
            );
        } catch (DateTimeParseException ex) {
            evaClient.getLogger().log(
                Level.SEVERE,
                "Datum konnte nicht geparst werden",
                ex
            );
            // The string that failed to parse is HTML-escaped before it goes inside the <tt> tags,
            // so characters such as < or & in the stored value appear literally instead of being
            // read as markup.
            readExportRowsResult = new Result(
                "Datum konnte nicht ausgewertet werden",
                "Folgendes Datum kann nicht ausgewertet werden:<br><br><tt>" +
                    StringEscapeUtils.escapeHtml4(ex.getParsedString()) +
                    "</tt>"
            );
        }

        return readExportRowsResult;
    }

    /**
     * Each getter returns the live object, not a copy, so changes a caller makes show up in this
     * filter and in later reads.
     */
    public AllData getAllData() {
        return this.allData;
    }

    public Appointments getAppointments() {
        return this.appointments;
    }

    public AddressBook getAddressBook() {
        return this.addressBook;
    }

    public PatientFiles getPatientFiles() {
        return this.patientFiles;
    }

    /**
     * Export flag and period for the all-data export; this section has no filter lists.
     */
    public static class AllData {
        private boolean export;
        private LocalDateTime periodStart;
        private LocalDateTime periodEnd;

        public AllData() {
            super();
            // LocalDateTime.MIN and MAX are the earliest and latest values the type can hold, so
            // an unset start lies before, and an unset end after, any parsed date.
            this.periodStart = LocalDateTime.MIN;
            this.periodEnd = LocalDateTime.MAX;
        }

        public boolean isExport() {
            return this.export;
        }

        public void setExport(boolean export) {
            this.export = export;
        }

        public LocalDateTime getPeriodStart() {
            return this.periodStart;
        }

        public void setPeriodStart(LocalDateTime periodStart) {
            this.periodStart = periodStart;
        }

        public LocalDateTime getPeriodEnd() {
            return this.periodEnd;
        }

        public void setPeriodEnd(LocalDateTime periodEnd) {
            this.periodEnd = periodEnd;
        }
    }

    /**
     * Appointment selection: an export flag, a period and three filter lists.
     */
    public static class Appointments {
        private boolean export;
        private LocalDateTime periodStart;
        private LocalDateTime periodEnd;
        /**
         * Each list is initialised empty, and read only ever stores lists built by its stream
         * collectors, so read itself never leaves a list null.
         */
        private ArrayList<String> practitioners;
        private ArrayList<String> bsnrs;
        private ArrayList<String> patients;

        public Appointments() {
            super();
            this.periodStart = LocalDateTime.MIN;
            this.periodEnd = LocalDateTime.MAX;
            this.practitioners = new ArrayList<>();
            this.bsnrs = new ArrayList<>();
            this.patients = new ArrayList<>();
        }

        public boolean isExport() {
            return this.export;
        }

        public void setExport(boolean export) {
            this.export = export;
        }

        public LocalDateTime getPeriodStart() {
            return this.periodStart;
        }

        public void setPeriodStart(LocalDateTime periodStart) {
            this.periodStart = periodStart;
        }

        public LocalDateTime getPeriodEnd() {
            return this.periodEnd;
        }

        public void setPeriodEnd(LocalDateTime periodEnd) {
            this.periodEnd = periodEnd;
        }

        public ArrayList<String> getPractitioners() {
            return this.practitioners;
        }

        /**
         * Stores the given list without copying, so the caller and this object share it
         * afterwards; the same holds for the other list setters.
         */
        public void setPractitioners(ArrayList<String> practitioners) {
            this.practitioners = practitioners;
        }

        public ArrayList<String> getBSNRs() {
            return this.bsnrs;
        }

        public void setBSNRs(ArrayList<String> bsnrs) {
            this.bsnrs = bsnrs;
        }

        public ArrayList<String> getPatients() {
            return this.patients;
        }

        public void setPatients(ArrayList<String> patients) {
            this.patients = patients;
        }
    }

    /**
     * Address-book selection, holding only an export flag and a practitioner list.
     */
    public static class AddressBook {
        private boolean export;
        private ArrayList<String> practitioners;

        public AddressBook() {
            super();
            this.practitioners = new ArrayList<>();
        }

        public boolean isExport() {
            return this.export;
        }

        public void setExport(boolean export) {
            this.export = export;
        }

        public ArrayList<String> getPractitioners() {
            return this.practitioners;
        }

        public void setPractitioners(ArrayList<String> practitioners) {
            this.practitioners = practitioners;
        }
    }

    /**
     * Patient-file selection with the same fields as Appointments plus its own appointments flag.
     */
    public static class PatientFiles {
        private boolean export;
        private LocalDateTime periodStart;
        private LocalDateTime periodEnd;
        private ArrayList<String> practitioners;
        private ArrayList<String> bsnrs;
        private ArrayList<String> patients;
        /**
         * Not set in the constructor, so it starts false until read finds the patient files /
         * appointments path with value "X".
         */
        private boolean exportAppointments;

        public PatientFiles() {
            super();
            this.periodStart = LocalDateTime.MIN;
            this.periodEnd = LocalDateTime.MAX;
            this.practitioners = new ArrayList<>();
            this.bsnrs = new ArrayList<>();
            this.patients = new ArrayList<>();
        }

        public boolean isExport() {
            return this.export;
        }

        public void setExport(boolean export) {
            this.export = export;
        }

        public LocalDateTime getPeriodStart() {
            return this.periodStart;
        }

        public void setPeriodStart(LocalDateTime periodStart) {
            this.periodStart = periodStart;
        }

        public LocalDateTime getPeriodEnd() {
            return this.periodEnd;
        }

        public void setPeriodEnd(LocalDateTime periodEnd) {
            this.periodEnd = periodEnd;
        }

        public ArrayList<String> getPractitioners() {
            return this.practitioners;
        }

        public void setPractitioners(ArrayList<String> practitioners) {
            this.practitioners = practitioners;
        }

        public ArrayList<String> getBSNRs() {
            return this.bsnrs;
        }

        public void setBSNRs(ArrayList<String> bsnrs) {
            this.bsnrs = bsnrs;
        }

        public ArrayList<String> getPatients() {
            return this.patients;
        }

        public void setPatients(ArrayList<String> patients) {
            this.patients = patients;
        }

        public boolean isExportAppointments() {
            return this.exportAppointments;
        }

        public void setExportAppointments(boolean exportAppointments) {
            this.exportAppointments = exportAppointments;
        }
    }
}
