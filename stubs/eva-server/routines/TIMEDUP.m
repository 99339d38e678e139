TIMEDUP	; Stand-in: Timed "Up & Go" results per patient and day: ^TIMEDUP(P,day)=category^seconds
	Q
CHKTODAY(P)	; the result saved today ("category^seconds"), else ""
	Q $G(^TIMEDUP(+P,+$H))
SAVE(P,K,Z)	; stores category K and time Z (seconds) of patient P for today, replacing today's result
	S ^TIMEDUP(+P,+$H)=K_"^"_Z
	Q
