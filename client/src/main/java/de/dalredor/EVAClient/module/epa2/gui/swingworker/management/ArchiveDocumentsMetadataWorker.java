/*
 * Loads archive document metadata from the coupling server and rebuilds it into Document objects.
 * For known archive IDs it fetches each ID's globals and prefixes the ID to their indices.
 * Otherwise it asks the server for an index for the patient, reads that index's globals and then
 * sends a second command with the index. Both paths yield flat globals whose first index is the
 * document ID and whose second index is the attribute. These are folded into archiveDocumentsMap,
 * with description parts and entries collected in side maps and merged after the loop. done()
 * sorts the documents by date and publishes them as "RESULT", and errorMessage stays null unless a
 * step failed.
 */
package de.dalredor.EVAClient.module.epa2.gui.swingworker.management;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.epa2.mapping.Mapping2;
import de.dalredor.EVAClient.module.epa2.util.Misc;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.evaarchiv.Document;
import de.dalredor.EVAJavaCouplingInterface.evaarchiv.DocumentEntry;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.swing.SwingWorker;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Lädt die Metadaten von EVA Archiv-Dokumenten über den Kopplungsserver und setzt daraus Document-Objekte zusammen.
 */
public class ArchiveDocumentsMetadataWorker extends SwingWorker<Void, Void> {
	private final EVAClientInterface evaClient;

	/**
	 * The value -1 means "use the client's current patient" when the patient's globals are
	 * fetched.
	 */
	private long patientID = -1;
	/**
	 * Only chooses the wording of error messages.
	 */
	private boolean patientIsFemale;
	/**
	 * A non-empty list switches doInBackground to fetching these IDs one by one instead of the
	 * whole patient.
	 */
	private ArrayList<String> archiveDocumentIDs = new ArrayList<>();

	/** Wird mit den Größen der einzelnen Dokumente gefüllt. */
	private final HashMap<Integer, Long> fileSizesMap = new HashMap<>();
	
	/** Maximale Dateigröße. */
	private long maxFileSize = Long.MAX_VALUE;

	/** Erlaubte Datei-Endungen (normalisiert). */
	private ArrayList<String> fileExtensionWhiteList = new ArrayList<>();

	/** Ausgeschlossene Datei-Endungen (normalisiert). */
	private ArrayList<String> fileExtensionBlackList = new ArrayList<>();

	/** Wird mit den rekonstruierten Dokumenten gefüllt. */
	private final HashMap<Integer, Document> archiveDocumentsMap = new HashMap<>();
	
	/**
	 * Stays null on success. It is "" when archive mappings fail to load, and otherwise an HTML
	 * text fragment ending in </html>.
	 */
	private String errorMessage;
	
   /**
    * Without IDs or a patient, the worker loads all archive documents of the client's current
    * patient.
    */
   public ArchiveDocumentsMetadataWorker(EVAClientInterface evaClient) {
      this.evaClient = evaClient;
   }

   /**
    * The varargs IDs are copied into the list, so the ID-by-ID fetch path is used when any are
    * given.
    */
   public ArchiveDocumentsMetadataWorker(EVAClientInterface evaClient, long patientID, String... archiveDocumentIDs) {
      this.evaClient = evaClient;
      this.patientID = patientID;
      this.archiveDocumentIDs.addAll(Arrays.asList(archiveDocumentIDs));
   }

	@Override
	protected Void doInBackground() throws Exception {
	   // Tracker für den PropertyChangeListener
	   double progress = 0, progressIncrement = 100.0/(archiveDocumentIDs.size()+1);
      
      // Bei nur einer zu importierenden Datei die Fortschrittsanzeige auf eins setzen
      if(archiveDocumentIDs.size() == 1) firePropertyChange("PROGRESS", null, 1);
      
      // Mapping, falls nötig, initialisieren und Archiv-Mappings laden
      if(!Mapping2.isInitialized()) Mapping2.initialize(evaClient);
      // Returns before the stopwatch starts. done() still runs and publishes an empty list.
      if(!Mapping2.loadArchiveMappings()) {
         errorMessage = "";
         return null;
      }
      
      // Stoppuhr starten
      long start = System.currentTimeMillis();

      evaClient.getLogger().finer("Lade EVA-Archiv-Dokumenteninformationen...");
      try {
         // The patient's sex is read here for the messages below. It is read even when the command
         // that follows fails.
         this.patientIsFemale = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), MumpsHelper.buildMumpsCall("", new Object[]{patientID})).equals("");
         
         Globals globals;
         if(!archiveDocumentIDs.isEmpty()) {
	         // Bei bekannten EVA Archiv-Indices die Globals direkt abrufen
	         globals = new Globals("", new String[0]);
	         for(String archiveDocumentID: archiveDocumentIDs) {
	            evaClient.getEVAConnector().getGlobals("", "ARCHIV", 3, new String[]{archiveDocumentID}).getGlobals().forEach((Global archiveIDGlobal) -> {
	               // Prefixing the ID gives the same layout as the whole-patient path, so ID "17"
	               // with indices [docDate] becomes [17, docDate].
	               Global global = new Global(ArrayUtils.addFirst(archiveIDGlobal.getIndizes(), archiveDocumentID));
	               global.setValue(archiveIDGlobal.getValue());
	               globals.addGlobal(global);
	            });
	            
	            // Fortschritt je abgerufenem Dokument melden
	            firePropertyChange("PROGRESS", null, (int)(progress += progressIncrement));
	         }
         } else { // Sonst die Archiv-Globals des Patienten über einen gesperrten Index abrufen
	         // Falls back to the client's current patient when no patient ID was given.
	         String index = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), ""+(patientID != -1? patientID: evaClient.getPatientID())+")");
	         // An empty answer is treated as the data being in use at another workstation and ends
	         // the run with a message.
	         if(index.isEmpty()) {
               errorMessage = (patientIsFemale? "der Patientin": "des Patienten")+" werden bereits von einem anderen EVA-Arbeitsplatz aufgerufen.<br>Bitte versuchen Sie es 10-20 Sekunden erneut.</html>";
               return null;
	         } else {
               // Reads the globals under the returned index before sending the second command with
               // that index.
               globals = evaClient.getEVAConnector().getGlobals(evaClient.getUCI(), "", 4, new String[]{index});
               evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), ""+index+"\")");
	         }
         }
         
         // Bei Abbruch vorzeitig beenden
         if(isCancelled()) return null;
			
			// Globals zu EVA Archiv-Dokumenten zusammensetzen
			HashMap<Integer, HashMap<Integer, String>> descriptionsMap = new HashMap<>();
			HashMap<Integer, TreeMap<Integer, DocumentEntry>> documentEntriesMap = new HashMap<>();
			for(Global global: globals.getGlobals()) {
				String[] indices = global.getIndizes();
				
				// Der erste Index ist die EVA Archiv-Eintrags-ID, der zweite Index das Attribut
				if(indices.length >= 2 && indices[0].matches("")) {
					// EVA Archiv-Objekt zuweisen. Wenn keines gefunden wurde, ein neues erzeugen
					Document archiveDocument = archiveDocumentsMap.get(Integer.parseInt(indices[0]));
					if(archiveDocument == null) {
						archiveDocument = new Document(null);
						archiveDocument.setDBIndex(Integer.parseInt(indices[0]));
						archiveDocumentsMap.put(archiveDocument.getDBIndex(), archiveDocument);
						archiveDocument.setEntrys(new ArrayList<>());
					}
					
					// Attribut anhand des zweiten Index zuordnen
					switch(indices[1]) {
						case "docTypeDbIndex":
							if(global.getValue().matches("")) archiveDocument.setDocTypeDbIndex(Integer.parseInt(global.getValue()));
							break;
            
						// Das Dokumentdatum ist ein MUMPS-Datum (Horolog)
						case "docDate":
							if(global.getValue().matches("")) archiveDocument.setDocDate(global.getValue());
							break;
						case "senderDbIndex":
							if(global.getValue().matches("")) archiveDocument.setSenderDbIndex(Integer.parseInt(global.getValue()));
							break;
						
						// Die Beschreibung kann auf mehrere Globals aufgeteilt sein. Die Teile werden in einer Zwischen-Map gesammelt und nach dem Datenabruf zusammengesetzt
						case "description":
							HashMap<Integer, String> descriptionMap = descriptionsMap.get(archiveDocument.getDBIndex());
							if(descriptionMap == null) {
								descriptionMap = new HashMap<>();
								descriptionsMap.put(archiveDocument.getDBIndex(), descriptionMap);
							}
							
							// Ohne Teilindex: erster Teil
							if(indices.length == 2) descriptionMap.put(0, global.getValue());
							// Mit Teilindex: Teil an dieser Position
							else if(indices.length == 3 && indices[2].matches("")) descriptionMap.put(Integer.parseInt(indices[2]), global.getValue());
							break;
						case "readTimestamp":
							if(global.getValue().matches("")) archiveDocument.setReadTimestamp(global.getValue());
							break;
						// [id, archiveEntrys, n] sets the name of entry n, and [id, archiveEntrys,
						// n, pages] sets its page count. A TreeMap keyed by n keeps the entries in
						// ascending order.
						case "archiveEntrys":
							// Einträge je Dokument nach Eintrags-Index sortiert sammeln
							if(indices.length >= 3) {
								TreeMap<Integer, DocumentEntry> entryMap = documentEntriesMap.get(archiveDocument.getDBIndex());
								if(entryMap == null) {
									entryMap = new TreeMap<>();
									documentEntriesMap.put(archiveDocument.getDBIndex(), entryMap);
								}
								
								DocumentEntry documentEntry = indices[2].matches("")? entryMap.get(Integer.parseInt(indices[2])): null;
								if(documentEntry == null) {
									// A new entry starts with an empty name and -1 pages until its
									// globals arrive. If it is not stored in the map, the value
									// written to it is dropped.
									documentEntry = new DocumentEntry("", -1);
									if(indices[2].matches("")) entryMap.put(Integer.parseInt(indices[2]), documentEntry);
								}
								
								if(indices.length == 3) {
									documentEntry.setName(global.getValue());
								}
								else if(indices.length == 4 && indices[3].equals("pages") && global.getValue().matches("")) documentEntry.setPages(Integer.parseInt(global.getValue()));
							}
							break;

            case "uci":  
					   archiveDocument.setUCI(global.getValue());
					   break;

						// Dateigröße separat abspeichern
						case "size":
							// The size is kept in fileSizesMap under the database index, not on
							// the Document.
							if(global.getValue().matches("")) fileSizesMap.put(archiveDocument.getDBIndex(), Long.parseLong(global.getValue()));
							break;

						case "archiveFile": archiveDocument.setArchiveFile(global.getValue());
							break;
						
						case "patNumber":
							archiveDocument.setPatNumber(global.getValue());
							break;
					}
				}
				// Cancellation is checked after every global, so a cancelled run stops without
				// merging descriptions or entries.
				if(isCancelled()) {
					return null;
				}
			}
			

			// Beschreibungsteile zusammensetzen
			for(Map.Entry<Integer, HashMap<Integer, String>> descriptionsEntry: descriptionsMap.entrySet()) {
				HashMap<Integer, String> descriptionMap = descriptionsEntry.getValue();
				
				// Teil-Indices sortieren
				ArrayList<Integer> descriptionMapIndices = new ArrayList<>(descriptionMap.keySet());
				// Sorting the part numbers puts the pieces in order: parts {2:"c", 0:"a", 1:"b"}
				// join to "abc".
				Collections.sort(descriptionMapIndices);
				
				StringBuilder descriptionBuilder = new StringBuilder();
				for(Integer descriptionMapIndex: descriptionMapIndices) {
					descriptionBuilder.append(descriptionMap.get(descriptionMapIndex));
				}
				
				// Im Dokument speichern
				archiveDocumentsMap.get(descriptionsEntry.getKey()).setDescription(descriptionBuilder.toString());
         }
			
			documentEntriesMap.entrySet().forEach((entry) -> {
				// Appends the entries in ascending entry index to the list created when the
				// document was first seen.
				archiveDocumentsMap.get(entry.getKey()).getEntrys().addAll(entry.getValue().values());
			});
		} catch (MumpsExecuteException | RemoteException ex) {
         // Documents built before the failure stay in the map and are still published by done().
         evaClient.getLogger().log(Level.WARNING, "Archivdokumente konnten nicht ermittelt werden", ex);
			errorMessage = (patientIsFemale? "der Patientin": "dem Patienten")+" zugeordneten<br>EVA Archiv-Dokumente konnten nicht abgerufen werden.<br><br>Bitte versuchen Sie es später erneut.</html>";
		}
		long duration = System.currentTimeMillis()-start;
      evaClient.getLogger().fine("EVA Archiv-Dokumenteninformationen in "+duration+" ms geladen");
		return null;
	}

	/**
	 * Runs on the event dispatch thread even after an error or cancellation and always publishes a
	 * list, which may be empty.
	 */
	public void done() {
	   // Archiv-Dokumente nach Datum absteigend sortiert in einer ArrayList ablegen, Dokumente ohne Datum zuletzt
		ArrayList<Document> archiveDocuments = new ArrayList<>(archiveDocumentsMap.values());
		// Dated documents come first, newest first, with ties broken by descending database index.
		// Documents without a date follow, also ordered by descending index. Example: dates D1
		// later than D2 and one undated document give the order D1, D2, undated.
		Collections.sort(archiveDocuments, (a, b) -> {
			if(a.getDocDate().isEmpty() && b.getDocDate().isEmpty()) return b.getDBIndex().compareTo(a.getDBIndex());
			if(a.getDocDate().isEmpty()) return 1;
			else if(b.getDocDate().isEmpty()) return -1;
			
			// Comparing b against a yields descending date order.
			int result = MumpsHelper.getCalendarFromHorolog(b.getDocDate()).compareTo(MumpsHelper.getCalendarFromHorolog(a.getDocDate()));
			if(result != 0) return result;
			else return b.getDBIndex().compareTo(a.getDBIndex());
		});
		
		// Die sortierte Liste an die Listener senden
		firePropertyChange("RESULT", null, archiveDocuments);
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}

	public ArrayList<String> getArchiveDocumentIDs() {
		return archiveDocumentIDs;
	}

	/**
	 * Replaces the list by reference, so it only affects a run that has not yet started.
	 */
	public void setArchiveDocumentIDs(ArrayList<String> archiveDocumentIDs) {
		this.archiveDocumentIDs = archiveDocumentIDs;
	}

	/**
	 * Returns the live map that doInBackground fills.
	 */
	public HashMap<Integer, Long> getFileSizesMap() {
		return fileSizesMap;
	}

	public long getMaxFileSize() {
		return maxFileSize;
	}

	public void setMaxFileSize(long maxFileSize) {
		this.maxFileSize = maxFileSize;
	}

	public ArrayList<String> getFileExtensionWhiteList() {
		return fileExtensionWhiteList;
	}

	public void setFileExtensionWhiteList(ArrayList<String> fileExtensionWhiteList) {
		// Stores the normalized extensions, so the getter returns normalized values rather than
		// the caller's input.
		this.fileExtensionWhiteList = fileExtensionWhiteList.stream().map(Misc::normalizeFileExtension).collect(Collectors.toCollection(ArrayList::new));
	}

	public ArrayList<String> getFileExtensionBlackList() {
		return fileExtensionBlackList;
	}

	public void setFileExtensionBlackList(ArrayList<String> fileExtensionBlackList) {
		// Normalized the same way as the white list.
		this.fileExtensionBlackList = fileExtensionBlackList.stream().map(Misc::normalizeFileExtension).collect(Collectors.toCollection(ArrayList::new));
	}
}
