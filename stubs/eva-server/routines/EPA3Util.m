EPA3Util	; Stand-in: ePA state of a patient, from ^EPA3("patient",pid,"status")
	Q
getEpaStatus(P,EIO)	; "entitled", "noRecordFound", or the stored state (e.g. "notEntitled")
	Q $G(^EPA3("patient",P,"status"),"noRecordFound")
