/*
 * Holds every loaded EPA2 document, narrows them to those matching a free-text filter and caches
 * one row of display strings per match for the table. Every change (adding, removing, clearing,
 * setting the filter) takes the lock on the full list and ends in refreshFilters, which first
 * rebuilds the filtered list and then, under a second lock, the string grid that getValueAt
 * serves. Row indices of the grid and of the filtered list line up because both are built in the
 * same order. Listeners are told to reload after each rebuild.
 */
package de.dalredor.EVAClient.module.epa2.gui.component.documentsTable;

import de.dalredor.EVAClient.module.epa2.mapping.Mapping2;
import de.dalredor.EVAClient.module.epa2.object.EPA2Document;
import de.dalredor.EVAClient.module.epa2.object.epadocument.Author;
import de.dalredor.EVAClient.module.epa2.object.epadocument.Code;
import de.dalredor.EVAClient.module.epa2.object.epadocument.LegalAuthenticator;
import de.dalredor.EVAClient.module.epa2.util.Constants;
import de.dalredor.EVAClient.module.epa2.util.Misc;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class EPADocumentsTableModel extends AbstractTableModel
{
	/**
	 * Column order here must match the rowData indices 0 to 7 filled in refreshFilters; the array
	 * length sets both the column count and the width of each cached row.
	 */
	private static final String[] columnNames = {
			"Klassifizierung",
			"Art",
			"Titel",
			"Einstelldatum",
			"Einsteller",
			"Erstelldatum",
			"Autor",
			"Fachrichtung"
	};
	
	/**
	 * The monitor of this list also guards filteredDocuments and textualFilter.
	 */
	private final LinkedList<EPA2Document> documents = new LinkedList<>();
	private final LinkedList<EPA2Document> filteredDocuments = new LinkedList<>();
	/**
	 * One String array per filtered document; replaced as a whole on every refresh and guarded by
	 * dataSynchronisator.
	 */
	private String[][] data = new String[0][];
	private final Object dataSynchronisator = new Object();
	
	/**
	 * Stored already normalized; null until filterByText is first called, which hasContent treats
	 * as no filter.
	 */
	private String textualFilter;
	
	
	@Override
	public int getRowCount()
	{
		synchronized (documents)
		{
			return filteredDocuments.size();
		}
	}
	
	
	@Override
	public int getColumnCount()
	{
		return columnNames.length;
	}
	
	
	@Override
	public String getColumnName(int columnIndex)
	{
		return columnNames[columnIndex];
	}
	
	
	@Override
	public String getValueAt(int rowIndex, int columnIndex)
	{
		synchronized (dataSynchronisator)
		{
			// Only upper bounds are checked: with three cached rows, row index 3 yields an empty
			// string instead of an exception.
			if (rowIndex < data.length && columnIndex < data[rowIndex].length)
				return data[rowIndex][columnIndex];
			else
				return "";
		}
	}
	
	
	/**
	 * The index refers to the filtered list, matching table rows.
	 */
	public EPA2Document getDocumentAtRow(int rowIndex)
	{
		synchronized (documents)
		{
			return filteredDocuments.get(rowIndex);
		}
	}
	
	
	public LinkedList<EPA2Document> getFilteredDocuments()
	{
		synchronized (documents)
		{
			// Returns the live list itself, not a copy; the lock is held only while the reference
			// is read.
			return filteredDocuments;
		}
	}
	
	
	@Override
	public boolean isCellEditable(int row, int column)
	{
		return false;
	}
	
	
	public void addEPADocuments(List<EPA2Document> epaDocuments)
	{
		// Each mutator holds this lock and finishes with refreshFilters, so the rebuild always
		// runs with the lock held.
		synchronized (documents)
		{
			this.documents.addAll(epaDocuments);
			refreshFilters();
		}
	}
	
	
	public void removeEPADocuments(List<EPA2Document> epaDocuments)
	{
		synchronized (documents)
		{
			// removeAll matches documents by equals, so each equal entry is removed.
			this.documents.removeAll(epaDocuments);
			refreshFilters();
		}
	}
	
	
	public void removeAllEPADocuments()
	{
		synchronized (documents)
		{
			this.documents.clear();
			refreshFilters();
		}
	}
	
	
	public void filterByText(String text)
	{
		synchronized (documents)
		{
			// Normalizing once here lets the checks in refreshFilters compare against a single
			// prepared filter string.
			textualFilter = Misc.normalizeText(text);
			refreshFilters();
		}
	}
	
	
	private void refreshFilters()
	{
		// Filter
		if (Misc.hasContent(textualFilter))
		{
			filteredDocuments.clear();
			
			for (EPA2Document epaDocument : this.documents)
			{
				// A document is kept as soon as any checked value matches; later checks for it are
				// skipped.
				boolean epaDocumentFits = false;
				
				// Check authors
				for (Author author : epaDocument.getAuthors())
				{
					Author.AuthorPerson authorPerson = author.getAuthorPerson();
					if (authorPerson != null)
					{
						// Provider and insured persons are matched on ID and all name parts,
						// devices only on last and first name; persons of any other type add no
						// checks, but their institutions and other entries still do.
						if (authorPerson.getAuthorType() == Author.AuthorPerson.AuthorType.LEISTUNGSERBRINGER ||
						    authorPerson.getAuthorType() == Author.AuthorPerson.AuthorType.VERSICHERTER)
						{
							if (Misc.fitsToFilter(textualFilter,
							                      authorPerson.getLANROrInsurantID(),
							                      authorPerson.getLastName(),
							                      authorPerson.getFirstName(),
							                      authorPerson.getAdditionalFirstName(),
							                      authorPerson.getNameAffix(),
							                      authorPerson.getTitle()))
							{
								epaDocumentFits = true;
								break;
							}
						}
						else if (authorPerson.getAuthorType() == Author.AuthorPerson.AuthorType.GERAET)
						{
							if (Misc.fitsToFilter(textualFilter,
							                      authorPerson.getLastName(),
							                      authorPerson.getFirstName()))
							{
								epaDocumentFits = true;
								break;
							}
						}
					}
					
					for (Author.AuthorInstitution authorInstitution : author.getAuthorInstitutions().values())
					{
						// A plain substring test on the normalized institution name or Telematik
						// ID.
						if (Misc.normalizeText(authorInstitution.getName()).contains(textualFilter) ||
						    Misc.normalizeText(authorInstitution.getTelematikID()).contains(textualFilter))
						{
							epaDocumentFits = true;
							break;
						}
					}
					if (epaDocumentFits)
						break;
					
					for (Author.AuthorRole authorRole : author.getAuthorRoles().values())
					{
						if (Misc.fitsToMappingFilter(textualFilter, authorRole.getCode()))
						{
							epaDocumentFits = true;
							break;
						}
					}
					if (epaDocumentFits)
						break;
					
					for (Author.AuthorSpecialty authorSpecialty : author.getAuthorSpecialities().values())
					{
						if (Misc.fitsToMappingFilter(textualFilter, authorSpecialty.getCode()))
						{
							epaDocumentFits = true;
							break;
						}
					}
					if (epaDocumentFits)
						break;
					
					for (Author.AuthorTelecommunication authorTelecommunication : author.getAuthorTelecommunications().values())
					{
						// Entries that are neither phone number nor e-mail address contribute
						// nothing.
						if (authorTelecommunication.isPhoneNumber())
						{
							Author.AuthorTelecommunication.PhoneNumber phoneNumber = authorTelecommunication.getPhoneNumber();
							if (Misc.fitsToFilter(textualFilter,
							                      phoneNumber.getPhoneNumberType(),
							                      phoneNumber.getTelecommunicationAddressType(),
							                      phoneNumber.getCountryCode(),
							                      phoneNumber.getAreaCode(),
							                      phoneNumber.getSubscriberNumber(),
							                      phoneNumber.getExtension()))
							{
								epaDocumentFits = true;
								break;
							}
						}
						else if (authorTelecommunication.isEMailAddress())
						{
							Author.AuthorTelecommunication.EMailAddress eMailAddress = authorTelecommunication.getEMailAddress();
							if (Misc.fitsToFilter(textualFilter,
							                      eMailAddress.getValueXTN2(),
							                      eMailAddress.getValueXTN3(),
							                      eMailAddress.getTelecommunicationAddress()))
							{
								epaDocumentFits = true;
								break;
							}
						}
					}
					if (epaDocumentFits)
						break;
				}
				if (epaDocumentFits)
				{
					filteredDocuments.add(epaDocument);
					// Skipping the document-level checks keeps a document from being added twice.
					continue;
				}
				
				LegalAuthenticator legalAuthenticator = epaDocument.getLegalAuthenticator();
				// The chain short-circuits, so later groups run only when earlier ones fail; the
				// legal authenticator and URI parts are guarded because either may be null.
				if (Misc.fitsToFilter(textualFilter,
				                      epaDocument.getComments(),
				                      epaDocument.getEntryUUID(),
				                      epaDocument.getLanguageCodeOld(),
				                      epaDocument.getMIMEType(),
				                      epaDocument.getTitle(),
				                      epaDocument.getUniqueID()) ||
				    Misc.fitsToMappingFilter(textualFilter,
				                             epaDocument.getClassCode(),
				                             epaDocument.getFormatCode(),
				                             epaDocument.getHealthcareFacilityTypeCode(),
				                             epaDocument.getPracticeSettingCode(),
				                             epaDocument.getTypeCode()) ||
				    (legalAuthenticator != null && Misc.fitsToFilter(textualFilter,
				                                                     legalAuthenticator.getIdentifier(),
				                                                     legalAuthenticator.getLastName(),
				                                                     legalAuthenticator.getFirstName(),
				                                                     legalAuthenticator.getSecondAndFurtherGivenNames(),
				                                                     legalAuthenticator.getSuffix(),
				                                                     legalAuthenticator.getPrefix(),
				                                                     legalAuthenticator.getAssigningAuthority())) ||
				    Misc.dateContains(textualFilter,
				                      epaDocument.getCreationTime(),
				                      epaDocument.getServiceStartTime(),
				                      epaDocument.getServiceStopTime()) ||
				    (epaDocument.getURI() != null && Misc.normalizeText(epaDocument.getURI().toString()).contains(textualFilter)))
				{
					epaDocumentFits = true;
				}
				else
				{
					// Confidentiality codes are checked only when the chain above failed, and
					// event codes only when still nothing matched.
					for (Code confidentialityCode : epaDocument.getConfidentialityCodes())
					{
						if (Misc.fitsToMappingFilter(textualFilter, confidentialityCode))
						{
							epaDocumentFits = true;
							break;
						}
					}
				}
				if (!epaDocumentFits)
				{
					for (Code eventCode : epaDocument.getEventCodeList())
					{
						if (Misc.fitsToMappingFilter(textualFilter, eventCode))
						{
							epaDocumentFits = true;
							break;
						}
					}
				}
				
				if (epaDocumentFits)
				{
					filteredDocuments.add(epaDocument);
				}
			}
		}
		else
		{
			// An empty filter shows all documents in insertion order.
			filteredDocuments.clear();
			filteredDocuments.addAll(this.documents);
		}
		
		// Display
		synchronized (dataSynchronisator)
		{
			// The grid is replaced before its rows are filled; holding the lock makes getValueAt
			// wait until every row is set instead of reading null cells.
			data = new String[filteredDocuments.size()][columnNames.length];
			for (int i = 0; i < filteredDocuments.size(); i++)
			{
				EPA2Document document = filteredDocuments.get(i);
				String[] rowData = new String[columnNames.length];
				
				// Every cell starts empty so missing values show blank.
				Arrays.fill(rowData, "");
				
				// A code with an empty code string stays blank; otherwise Mapping2 turns it into
				// its display name.
				if (document.getClassCode() != null && !document.getClassCode().getCode().isEmpty())
				{
					rowData[0] = Mapping2.getCodeName(Mapping2.EPADocumentProperty.CLASS_CODE, document.getClassCode());
				}
				if (document.getTypeCode() != null && !document.getTypeCode().getCode().isEmpty())
				{
					rowData[1] = Mapping2.getCodeName(Mapping2.EPADocumentProperty.TYPE_CODE, document.getTypeCode());
				}
				if (document.getTitle() != null)
				{
					rowData[2] = document.getTitle();
				}
				if (document.getUploadDate() != null)
				{
					// Upload and creation dates use the shared German date-time formatter.
					rowData[3] = Constants.germanDateTimeFormatter.format(document.getUploadDate());
				}
				// Only the first uploader is shown.
				if (!document.getUploaders().isEmpty())
				{
					Author.AuthorPerson authorPerson = document.getUploaders().getFirst().getAuthorPerson();
					if (authorPerson != null)
					{
						// Assembled as title, last name, comma and first name, then a dash and
						// name affix; title Dr., last name Roe and first name Jan give "Dr. Roe,
						// Jan". Runs of spaces collapse to one and the ends are trimmed.
						rowData[4] = ((Misc.hasContent(authorPerson.getTitle()) ? authorPerson.getTitle() + " " : "") +
						              (Misc.hasContent(authorPerson.getLastName()) ? authorPerson.getLastName() : "") +
						              (Misc.hasContent(authorPerson.getFirstName()) ? ", " + authorPerson.getFirstName() : "") +
						              (Misc.hasContent(authorPerson.getNameAffix()) ? " – " + authorPerson.getNameAffix() : "")).replaceAll("  +", " ").trim();
					}
					else if (!document.getUploaders().getFirst().getAuthorInstitutions().values().isEmpty())
					{
						rowData[4] = document.getUploaders().getFirst().getAuthorInstitutions().values().iterator().next().getName();
					}
				}
				if (document.getCreationTime() != null)
				{
					rowData[5] = Constants.germanDateTimeFormatter.format(document.getCreationTime());
				}
				// Only the first author is shown, formatted like the uploader column.
				if (!document.getAuthors().isEmpty())
				{
					Author.AuthorPerson authorPerson = document.getAuthors().getFirst().getAuthorPerson();
					if (authorPerson != null)
					{
						rowData[6] = ((Misc.hasContent(authorPerson.getTitle()) ? authorPerson.getTitle() + " " : "") +
						              (Misc.hasContent(authorPerson.getLastName()) ? authorPerson.getLastName() : "") +
						              (Misc.hasContent(authorPerson.getFirstName()) ? ", " + authorPerson.getFirstName() : "") +
						              (Misc.hasContent(authorPerson.getNameAffix()) ? " – " + authorPerson.getNameAffix() : "")).replaceAll("  +", " ").trim();
					}
					else if (!document.getAuthors().getFirst().getAuthorInstitutions().values().isEmpty())
					{
						rowData[6] = document.getAuthors().getFirst().getAuthorInstitutions().values().iterator().next().getName();
					}
				}
				if (document.getPracticeSettingCode() != null && !document.getPracticeSettingCode().getCode().isEmpty())
				{
					rowData[7] = Mapping2.getCodeName(Mapping2.EPADocumentProperty.PRACTICE_SETTING_CODE, document.getPracticeSettingCode());
				}
				
				data[i] = rowData;
			}
		}
		
		// Makes the table re-query row count and cells; this runs while the caller still holds the
		// documents lock.
		fireTableDataChanged();
	}
}
