INA	; Stand-in: vaccination records of the Impfnachweis in ^INA(type,patient,index,field), type "vacc" or "recov"
	Q
QU()	Q $ZD($H,"YEAR")_($ZD($H,"MM")-1\3+1)
krScheinAnlegen(P,DK)	; adds a KR Schein to the patient's Scheine of this quarter ^SD(P.36,yyyyq); the number of Scheine, 9 when 8 exist already
	N Q,X,N S Q=$$QU(),X=$G(^SD(P_".36",Q)),N=$S(X="":0,1:$L(X,","))
	Q:N'<8 9
	S ^SD(P_".36",Q)=X_$S(X="":"",1:",")_"KR"
	D ADDTG^EVASRV(P,"INA",$H,"KR-Schein angelegt",DK)
	Q N+1
getCertificateFromDB(T,P,I)	; the stored certificate (base64 PDF), its pieces joined
	N N,R S N="",R="" F  S N=$O(^INA(T,P,I,"base64pdf",N)) Q:N=""  S R=R_^(N)
	Q R
DATUM(X)	; yyyy-mm-dd -> dd.mm.yyyy
	Q:X'?4N1"-"2N1"-"2N X
	Q $P(X,"-",3)_"."_$P(X,"-",2)_"."_$P(X,"-",1)
VACC(P,I)	; text of a vaccination
	N V S V=$NA(^INA("vacc",P,I))
	Q "Impfung vom "_$$DATUM($G(@V@("date")))_": "_$G(@V@("product"))_" ("_$G(@V@("manufacturer"))_"), Dosis "_$G(@V@("doseNumber"))_"/"_$G(@V@("totalDoses"))_$S($G(@V@("charge"))'="":", Charge "_@V@("charge"),1:"")
RECOV(P,I)	; text of a recovery
	N V S V=$NA(^INA("recov",P,I))
	Q "Genesen: positiver Test vom "_$$DATUM($G(@V@("datePosTest")))_", g}ltig vom "_$$DATUM($G(@V@("dateFrom")))_" bis "_$$DATUM($G(@V@("dateUntil")))
setFallakteneintrag(T,P,I,DK)	; the created certificate in the patient's record
	Q:'$D(^INA(T,P,I))
	D ADDTG^EVASRV(P,"INA",$H,$S(T="vacc":"Impfzertifikat erstellt: "_$$VACC(P,I),1:"Genesenenzertifikat erstellt: "_$$RECOV(P,I)),DK)
	Q
setFallakteneintragNotizen(T,P,I,DK)	; the notes of an entry in the patient's record
	Q:$G(^INA(T,P,I,"notizen"))=""
	D ADDTG^EVASRV(P,"INA",$H,"Notiz "_$S(T="vacc":"Impfung",1:"Genesung")_": "_^INA(T,P,I,"notizen"),DK)
	Q
setFallakteneintragImpfung(P,I,DK)	; the vaccination in the patient's record
	Q:'$D(^INA("vacc",P,I))
	D ADDTG^EVASRV(P,"INA",$H,$$VACC(P,I),DK)
	Q
