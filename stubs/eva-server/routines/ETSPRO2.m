ETSPRO2	; Stand-in: the request of the TSS billing information for the eTerminservice (FHIR message bundle, base64)
	Q
MsgBundle(TO,PAR)	; bundle addressed to TO asking for the appointments since PAR("since") (yyyymmdd)
	N X,ID S ID=$$FetchRequestID^ETSPRO1()
	S X="<Bundle xmlns=""http://hl7.org/fhir""><id value=""ETS-"_ID_"""/><type value=""message""/>"
	S X=X_"<entry><resource><MessageHeader><eventCoding><code value=""TSS-Abrechnungsinformation-Anforderung""/></eventCoding>"
	S X=X_"<destination><endpoint value="""_TO_"""/></destination></MessageHeader></resource></entry>"
	S X=X_"<entry><resource><Parameters><parameter><name value=""since""/><valueDate value="""_$G(PAR("since"))_"""/></parameter></Parameters></resource></entry></Bundle>"
	Q $$BAS64ENC^UTIL1(X)
