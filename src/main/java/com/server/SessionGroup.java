/*
 * Named set of channels keyed by player id, held in a concurrent map so threads can add, remove
 * and iterate at once. Adding an id again replaces its earlier channel. channels() and
 * getAllChannels return the live map and its view, not copies.
 */
package com.server;

import io.netty.channel.Channel;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public  class SessionGroup {
	private final String name;
	private final Map<Integer, Channel> channels; 

	public SessionGroup(String name) {
		this.name = name;
		channels = new ConcurrentHashMap<Integer, Channel>();
	}
	
	public void addChannel(int id, Channel channel){
		channels.put(id, channel);
	}
	
	public void removeChannel(int id){
		channels.remove(id);
	}

	public String getName() {
		return name;
	}
	
	public Collection<Channel> channels() {
		return channels.values();
	}

	public Map<Integer, Channel> getAllChannels() {
		return channels;
	}
	
}
