// Stand-in for the lens24 card scanner's lens24.intent.Card (not served): a scanned card.
package lens24.intent;

import java.io.Serializable;

public class Card implements Serializable {

    private final String cardNumber;
    private final String expirationDate;

    public Card(String cardNumber, String expirationDate) {
        this.cardNumber = cardNumber;
        this.expirationDate = expirationDate;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    /** MM/yy */
    public String getExpirationDate() {
        return expirationDate;
    }
}
