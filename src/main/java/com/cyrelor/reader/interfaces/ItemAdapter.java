/*
 * SubscriptionController looks up the product of a clicked row position through this.
 */
package com.cyrelor.reader.interfaces;

import com.cyrelor.reader.models.Product;

/**
 * Gives the product shown at an adapter position.
 */
public interface ItemAdapter {
    Product getItem(int position);
}
