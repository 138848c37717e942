/*
 * A stack of game layers built on a LinkedList whose head is the top. Every method synchronizes on
 * the stack object, so engine and view threads can share it. Iteration runs over a snapshot from
 * bottom to top, so pushes and pops during a loop do not disturb that loop.
 */
package net.dorneto.inceptus.logic.layer;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

public class LayerStack
implements Serializable, Iterable<IGameLayer>
{
    private static final long serialVersionUID = 1L;
    
    protected LinkedList<IGameLayer> stack = new LinkedList<IGameLayer>();
    
    public synchronized LinkedList<IGameLayer> takeCopy() {
        return new LinkedList<IGameLayer>(stack);
    }
    
    public synchronized boolean empty() {
        return stack.isEmpty();
    }
    
    public synchronized int size() {
        return stack.size();
    }
    
    public synchronized IGameLayer peek() {
        // Returns null when the stack is empty, whereas pop on an empty LinkedList throws
        // NoSuchElementException.
        return stack.peek();
    }
    
    public synchronized IGameLayer pop() {
        return stack.pop();
    }
    
    public synchronized void push(IGameLayer layer) {
        stack.push(layer);
    }
    
    public synchronized int search(IGameLayer layer) {
        // Gives a 1-based distance from the top, or 0 when the layer is absent because indexOf
        // returns -1.
        return stack.indexOf(layer)+1;
    }
    
    @Override
    public synchronized Iterator<IGameLayer> iterator() {
        // The copy is taken under the lock, and then reversed so the bottom layer comes first and
        // the top layer last.
        LinkedList<IGameLayer> copy = new LinkedList<IGameLayer>(stack);
        return copy.descendingIterator();
    }

    public synchronized void remove(IGameLayer layer) {
        stack.remove(layer);
    }
    
}
