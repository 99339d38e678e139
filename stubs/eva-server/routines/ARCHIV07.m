ARCHIV07	; Stand-in: stores an EVA Archiv document given as Document.toString() of the client
	; (pieces by ^: index,uci,patNumber,status,docTypeDbIndex,docDate,senderDbIndex,timestamp,
	; archiveFile,pages,size,description,"name;pages|...",acronym,medicalAttendant,readTimestamp,
	; readAcronym) under ^ARCHIV(index,attribute); ^ARCHIVI(patNumber,index) lists them per patient.
	Q
SETEJC(D)	; writes "0 index" or "2 message"
	N I,E,J,X,P
	S P=$P(D,"^",3) I P="" W "2 Keine Patientennummer" Q
	S I=$I(^ARCHIVP("LFDNR"))
	S ^ARCHIV(I,"uci")=$P(D,"^",2),^ARCHIV(I,"patNumber")=P,^ARCHIV(I,"docTypeDbIndex")=$P(D,"^",5),^ARCHIV(I,"docDate")=$P(D,"^",6)
	S ^ARCHIV(I,"senderDbIndex")=$P(D,"^",7),^ARCHIV(I,"timestamp")=$H,^ARCHIV(I,"archiveFile")=$P(D,"^",9),^ARCHIV(I,"pages")=$P(D,"^",10)
	S ^ARCHIV(I,"size")=$P(D,"^",11),^ARCHIV(I,"description")=$P(D,"^",12),^ARCHIV(I,"acronym")=$P(D,"^",14)
	S ^ARCHIV(I,"medicalAttendant")=$P(D,"^",15),^ARCHIV(I,"readTimestamp")=$P(D,"^",16),^ARCHIV(I,"readAcronym")=$P(D,"^",17)
	S E=$P(D,"^",13) F J=1:1:$L(E,"|") S X=$P(E,"|",J) I X'="" S ^ARCHIV(I,"archiveEntrys",J)=$P(X,";"),^ARCHIV(I,"archiveEntrys",J,"pages")=$P(X,";",2)
	S ^ARCHIVI(P,I)=""
	W "0 ",I
	Q
