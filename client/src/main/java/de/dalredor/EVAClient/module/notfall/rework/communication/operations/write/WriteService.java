package de.dalredor.EVAClient.module.notfall.rework.communication.operations.write;

import de.dalredor.EVAClient.module.notfall.rework.persistence.EmergencyDataRepository;
import de.dalredor.EVAClient.module.notfall.rework.persistence.MediPlanConsentRepository;
import de.dalredor.EVAClient.module.notfall.rework.persistence.MediPlanDataRepository;
import de.dalredor.EVAClient.module.notfall.rework.persistence.PersonalConsentRepository;
import de.dalredor.EVAClient.module.krebsregister.utility.DateUtility;

/**
 * Data write service used for various cases.
 */
public class WriteService {

    /**
     * Update the index keys of an emergency data record and add a history entry (= written to the card).
     *
     * @param dateOld The old date (old index key).
     * @param timeOld The old time (old index key).
     * @return True, if the operations were successful. Otherwise, false.
     */
    public static boolean updateIndexKeysAndAddHistoryEntryToEmergencyDataRecord(
            final String dateOld, final String timeOld) {

        /*
         * Get the current date.
         */
        String dateNew = DateUtility.getInstance().getCurrentDateFormatted();
        // A missing date aborts before any repository call, so the record is left untouched.
        if (dateNew == null) {
            return false;
        }


        /*
         * Get the current time.
         */
        String timeNew = DateUtility.getInstance().convertToMumpsTime(
                DateUtility.getInstance().getCurrentTimeFormatted());
        // Null from either the formatting or the MUMPS conversion aborts here, still before any
        // change.
        if (timeNew == null) {
            return false;
        }

        /*
         * Update the index keys.
         */
        EmergencyDataRepository repository = EmergencyDataRepository.getInstance();
        // Keys are moved first because the history entry is written under the new date and time.
        // If a later step fails, the keys stay moved; false does not undo them.
        if (!repository.updateIndexKeys(dateOld, timeOld, dateNew, timeNew)) {
            return false;
        }

        /*
         * Add the history entry (= written to the card).
         */
        if (!repository.addHistoryEntry(timeNew, "geschrieben", dateNew, null)) {
            // Both steps use the same dateNew and timeNew, so the new index keys and the history
            // entry carry an identical timestamp.
            return false;
        }

        return true;

    }


    /**
     * Update the index keys of a personal consent data record and add a history entry (= written to the card).
     *
     * @param dateOld The old date (old index key).
     * @param timeOld The old time (old index key).
     * @return True, if the operations were successful. Otherwise, false.
     */
    public static boolean updateIndexKeysAndAddHistoryEntryToPersonalConsentDataRecord(
            final String dateOld, final String timeOld) {

        /*
         * Get the current date.
         */
        String dateNew = DateUtility.getInstance().getCurrentDateFormatted();
        if (dateNew == null) {
            return false;
        }

        /*
         * Get the current time.
         */
        String timeNew = DateUtility.getInstance().convertToMumpsTime(
                DateUtility.getInstance().getCurrentTimeFormatted());
        if (timeNew == null) {
            return false;
        }

        /*
         * Update the index keys.
         */
        PersonalConsentRepository repository = PersonalConsentRepository.getInstance();
        // Unlike the emergency data and medication plan variants, the consent repository gets the
        // new date through setDateNew after the key update, and addHistoryEntry takes no date
        // argument. That call must stay between the two steps.
        if (!repository.updateIndexKeys(dateOld, timeOld, dateNew, timeNew)) {
            return false;
        }

        /*
         * Set the new date.
         */
        repository.setDateNew(dateNew);

        /*
         * Add the history entry (= written to the card).
         */
        if (!repository.addHistoryEntry(timeNew, "geschrieben", null)) {
            return false;
        }

        return true;

    }


    /**
     * Update the index keys of a medication plan data record and add a history entry (= written to the card).
     *
     * @param dateOld The old date (old index key).
     * @param timeOld The old time (old index key).
     * @return True, if the operations were successful. Otherwise, false.
     */
    public static boolean updateIndexKeysAndAddHistoryEntryToMediPlanDataRecord(
            final String dateOld, final String timeOld) {

        /*
         * Get the current date.
         */
        String dateNew = DateUtility.getInstance().getCurrentDateFormatted();
        if (dateNew == null) {
            return false;
        }

        /*
         * Get the current time.
         */
        String timeNew = DateUtility.getInstance().convertToMumpsTime(
                DateUtility.getInstance().getCurrentTimeFormatted());
        if (timeNew == null) {
            return false;
        }

        /*
         * Update the index keys.
         */
        MediPlanDataRepository repository = MediPlanDataRepository.getInstance();
        if (!repository.updateIndexKeys(dateOld, timeOld, dateNew, timeNew)) {
            return false;
        }

        /*
         * Add the history entry (= written to the card).
         */
        if (!repository.addHistoryEntry(timeNew, "geschrieben", dateNew, null)) {
            return false;
        }

        return true;

    }


    /**
     * Update the index keys of a medication plan consent data record and add a history entry (= written to the card).
     *
     * @param dateOld The old date (old index key).
     * @param timeOld The old time (old index key).
     * @return True, if the operations were successful. Otherwise, false.
     */
    public static boolean updateIndexKeysAndAddHistoryEntryToMediPlanConsentDataRecord(
            final String dateOld, final String timeOld) {

        /*
         * Get the current date.
         */
        String dateNew = DateUtility.getInstance().getCurrentDateFormatted();
        if (dateNew == null) {
            return false;
        }

        /*
         * Get the current time.
         */
        String timeNew = DateUtility.getInstance().convertToMumpsTime(
                DateUtility.getInstance().getCurrentTimeFormatted());
        if (timeNew == null) {
            return false;
        }

        /*
         * Update the index keys.
         */
        MediPlanConsentRepository repository = MediPlanConsentRepository.getInstance();
        // Same order as for personal consents: update the keys, then setDateNew, then the history
        // entry without a date argument.
        if (!repository.updateIndexKeys(dateOld, timeOld, dateNew, timeNew)) {
            return false;
        }

        /*
         * Set the new date.
         */
        repository.setDateNew(dateNew);

        /*
         * Add the history entry (= written to the card).
         */
        if (!repository.addHistoryEntry(timeNew, "geschrieben", null)) {
            return false;
        }

        return true;

    }

}
