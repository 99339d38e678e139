BCSCANHG	; Stand-in: barcode scanner input; the data INFO received at workplace BS is queued in ^BCSCAN(BS,n)=$H^data
	Q
SET	; BS: workplace, INFO: the received bytes
	N N S N=$O(^BCSCAN(BS,""),-1)+1
	S ^BCSCAN(BS,N)=$H_"^"_INFO
	Q
