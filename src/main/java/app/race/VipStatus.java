/*
 * Holds one flag, vip, which stays false unless a caller sets it.
 */
package app.race;

public class VipStatus {

	public boolean vip = false;
}
