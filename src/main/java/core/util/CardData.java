package core.util;

/** The card's data under its other name; framework.core.CardData holds it. */
public class CardData extends framework.core.CardData {
}
