FORPROU1	; Stand-in: the files of an e-prescription (^ERPFILE(index,type): XML bundle, SIG signed bundle, RESP answer of the Fachdienst)
	Q
getFile(T,X,FT)	; "0>>>>" and file FT of prescription X of list T
	Q:'$D(^ERP(T,X)) "1>>Das eRezept "_X_" gibt es nicht"
	Q:$G(^ERPFILE(X,FT))="" "1>>Keine Datei "_FT_" vorhanden"
	Q "0>>>>"_^ERPFILE(X,FT)
