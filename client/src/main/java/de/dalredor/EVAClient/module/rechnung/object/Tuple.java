package de.dalredor.EVAClient.module.rechnung.object;

/**
 * Ein Wertepaar, z.B. Nummer und Bezeichnung; angezeigt wird der zweite Wert.
 */
public class Tuple<X, Y> {

	private X x;
	private Y y;

	public Tuple(X x, Y y) {
		this.x = x;
		this.y = y;
	}

	public X getX() {
		return x;
	}

	public void setX(X x) {
		this.x = x;
	}

	public Y getY() {
		return y;
	}

	public void setY(Y y) {
		this.y = y;
	}

	@Override
	public String toString() {
		return String.valueOf(y);
	}
}
