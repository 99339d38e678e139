TIVER06	; Stand-in: the DPE records (persoenliche Erklaerungen) of the patients in ^DPEDATA("NFDM","DPE",patient,date,time)
	Q
GetData(P)	Q $$RDATA^TIVER05($NA(^DPEDATA("NFDM","DPE")),P)
StoreData(P,D,T,X,I)	D RSTORE^TIVER05($NA(^DPEDATA("NFDM","DPE")),P,D,T,X,I) Q
SetState(P,D,T,S)	D RSTATE^TIVER05($NA(^DPEDATA("NFDM","DPE")),P,D,T,S) Q
setValidity(P,D,T,V)	D RVALID^TIVER05($NA(^DPEDATA("NFDM","DPE")),P,D,T,V) Q
AddHist(P,D,T,E)	D RHIST^TIVER05($NA(^DPEDATA("NFDM","DPE")),P,D,T,E) Q
GetLastIndexOfHistory(P,D,T)	Q $$RHISTS^TIVER05($NA(^DPEDATA("NFDM","DPE")),P,D,T)
GetHistoryRecord(P,D,T,I)	Q $$RHISTC^TIVER05($NA(^DPEDATA("NFDM","DPE")),P,D,T,I)
GetLimit(P,D,T)	Q $$RLIM^TIVER05($NA(^DPEDATA("NFDM","DPE")),P,D,T)
GetBase64(P,D,T,I)	Q $$RB64^TIVER05($NA(^DPEDATA("NFDM","DPE")),P,D,T,I)
DeleteRecord(P,D,T)	Q $$RDEL^TIVER05($NA(^DPEDATA("NFDM","DPE")),P,D,T)
updateHistoryAndRecords(P,D1,T1,D2,T2)	D RMOVE^TIVER05($NA(^DPEDATA("NFDM","DPE")),P,D1,T1,D2,T2) Q
