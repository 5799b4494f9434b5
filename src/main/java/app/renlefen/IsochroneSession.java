/*
 * Holds the result of one weather routing: origin, target, start time, the isochrone layers and an
 * optional explicit path. When path is empty, getBestNode picks the frontier node with the
 * smallest distanceToEnd, and getPath returns its parent chain reversed. getEndTime adds that
 * node's hours to startTime.
 */
package app.renlefen;

import java.util.ArrayList;
import java.util.Collections;

import org.osmdroid.util.GeoPoint;

public class IsochroneSession {

	public String sessionId;
	public long startTime;
	public GeoPoint origin;
	public GeoPoint target;
	public ArrayList<IsochroneNode> path;
	public ArrayList<IsochroneLayer> layers;
	public boolean running;


	public IsochroneSession() {
		super();
		// Builds a random 20-character id; the result is not stored.
		String id = "";
		for (int i = 0; i < 20; i++) {
			String AB = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
			int len = (int) Math.floor(Math.random() * AB.length());
			id = id + AB.charAt(len);
		}
		this.layers = new ArrayList<IsochroneLayer>();
		this.running = true;
	}


	public ArrayList<IsochroneNode> getPath() {
		// A non-empty stored path wins; otherwise the chain is rebuilt on every call and not
		// cached.
		if (this.path != null && this.path.size() > 0) {
			return this.path;
		}
		ArrayList<IsochroneNode> p = new ArrayList<IsochroneNode>();
		IsochroneNode node = this.getBestNode();
		while (node != null) {
			p.add(node);
			node = node.parent;
		}
		// Parent links run from the end back to the start, so reversing puts the start first.
		Collections.reverse(p);
		return p;
	}

	public IsochroneNode getBestNode() {
		if (this.path != null && this.path.size() > 0) {
			return this.path.get(this.path.size() - 1);
		}
		IsochroneNode best = new IsochroneNode();
		ArrayList<IsochroneLayer> iso = this.layers;
		// With zero or one layer a blank node is returned, so getEndTime then equals startTime.
		if (iso == null || iso.size() <= 1) {
			return best;
		}
		int nLayers = iso.size();
		best = iso.get(nLayers - 1).getFrontier().get(0);

		// Scans from the last layer down to index 2, so layers 0 and 1 are not searched; the
		// strict comparison keeps the first node found on ties.
		for (int i = iso.size() - 1; i > 1; i--) {
			ArrayList<IsochroneNode> nodes = iso.get(i).getFrontier();
			if (nodes == null) {
				continue;
			}
			for (IsochroneNode node : nodes) {
				if (node.distanceToEnd < best.distanceToEnd) {
					best = node;
				}
			}
		}
		return best;

	}


	public long getEndTime() {
		// Example: hours 2.5 adds 2.5 × 3,600,000 = 9,000,000 ms.
		return this.startTime + (long) (this.getBestNode().hours * 60 * 60 * 1000);
	}


	public String getSessionId() {
		return sessionId;
	}


	public ArrayList<IsochroneLayer> getLayers() {
		return layers;
	}


	public long getStartTime() {
		return startTime;
	}


	public GeoPoint getOrigin() {
		return origin;
	}


	public GeoPoint getTarget() {
		return target;
	}


	public boolean isRunning() {
		return running;
	}


	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}


	public void setLayers(ArrayList<IsochroneLayer> layers) {
		this.layers = layers;
	}


	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}


	public void setOrigin(GeoPoint origin) {
		this.origin = origin;
	}


	public void setTarget(GeoPoint target) {
		this.target = target;
	}
}
