/*
 * Greedily pairs elements in list order. Each element takes the matching later element with the
 * lowest affinityTo score, and that partner is then removed from further consideration. Elements
 * with no match are paired with None. The Java overload wraps the same process and uses null for
 * an absent partner.
 */
package net.dorneto.inceptus.util

import net.dorneto.gameutil.Pair
import scala.annotation.tailrec

abstract class Pairable[T <: Pairable[T]] { this: T =>
  private[util] def self: T = this

  def matches(other: T): Boolean
  def affinityTo(other: T): Double
}

class PairingAlgorithm[T >: Null <: Pairable[T]] {

  import java.util
  import scala.collection.JavaConversions._

  type Pairing = (Pairable[T], Option[Pairable[T]])

  def pair(elems: List[Pairable[T]]): List[Pairing] = {
    def findBestPairing(x: Pairable[T], others: List[Pairable[T]]): Pairing = others.filter(y => x.matches(y.self)) match {
      case Nil => (x, None)
      // sortBy is ascending, so head is the smallest score. For example, scores of 0.2 and 0.7
      // pick the 0.2 partner.
      case l => (x, Some(l.sortBy(y => x.affinityTo(y.self)).head))
    }
    @tailrec
    def pairInner(acc: List[Pairing], elems: List[Pairable[T]]): List[Pairing] =
      elems match {
        case x :: xs =>
          val bestPairing = findBestPairing(x, xs)
          val pairedWith = bestPairing._2
          pairInner(bestPairing :: acc,
            pairedWith match {
              // Removes every element equal to the chosen partner, so it is never paired again.
              case Some(other) => xs.filter(_ != other)
              case None => xs
            })
        // Pairings come out in reverse processing order, because each one is prepended.
        case Nil => acc
      }
    pairInner(Nil, elems)
  }

  def pair(elems: util.List[T]): util.List[Pair[T, T]] = {
    val ls = elems.toArray(new Array[Pairable[T]](0)).toList
    val pairs = pair(ls)
    val result = new util.ArrayList[Pair[T, T]]()
    for ((fst, snd) <- pairs)
      // An unmatched element becomes a Pair whose second value is null.
      result.add(new Pair[T, T](fst.self, snd.map(_.self).orNull))
    result
  }

}
