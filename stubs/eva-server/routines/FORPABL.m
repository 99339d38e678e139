FORPABL	; Stand-in: the e-prescription's record in the case file
	Q
callDeleteFromFallakte(X,EIO,KZ,RID)	; a prescription the Fachdienst no longer has moves from the sent to the deleted ones
	Q:'$D(^ERP("active",X)) "1>>Das eRezept "_X_" ist nicht unter den gesendeten"
	S ^ERP("active",X,"aborted")=$$NOW^FORPROU() M ^ERP("aborted",X)=^ERP("active",X) K ^ERP("active",X)
	Q $$UPDATE^FORPROU("0>>>>")
