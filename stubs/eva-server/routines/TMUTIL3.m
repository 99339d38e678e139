TMUTIL3	; Stand-in: access PIN of a video consultation room ^VIOMEDI("pin",room id)
	Q
setViomediPin(ID,PIN)	S ^VIOMEDI("pin",ID)=PIN
	Q
getViomediPin(ID)	Q $G(^VIOMEDI("pin",ID))
