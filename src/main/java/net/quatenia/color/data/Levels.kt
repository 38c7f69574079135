/*
 * Keeps the fixed catalogue of levels and answers lookups on it by identifier or by number. The
 * list is built once, and two maps are derived from it when the object initializes, so each later
 * lookup is a map access rather than a scan. Lookup by identifier is public and never returns
 * null, because an unknown identifier falls back to the first entry, while lookup by number is
 * private and returns null when nothing matches. Finding the next level chains the two: it maps an
 * identifier to its number, adds one, and maps that number back.
 */
package net.quatenia.color.data

object Levels {

    /**
     * Order matters: the first element is what firstLevel returns, and the nums run from 1 to 132
     * without gaps in list order, which lets next step to the following entry by adding 1. Every
     * id here is distinct, but several display names repeat (Love, Dog, Fish, Pink, Man and Dragon
     * each appear more than once), so a name cannot stand in for an id. The id is also the key for
     * a level's own preferences file in LevelProgress and for its completed flag in Progress, so a
     * renamed id no longer finds progress stored under the old one.
     */
    val all : List<LevelMetadata> = listOf(
                LevelMetadata(1, "watermelon", "Watermelon"),
                LevelMetadata(2, "lipstick", "Lipstick"),
                LevelMetadata(3, "hat", "Hat"),
                LevelMetadata(4, "diamond", "Diamond"),
                LevelMetadata(5, "stars", "Stars"),
                LevelMetadata(6, "sea_horse", "Sea horse"),
                LevelMetadata(7, "butterfly", "Butterfly"),
                LevelMetadata(8, "hearts", "Hearts"),
                LevelMetadata(9, "crystal", "Crystal"),
                LevelMetadata(10, "chameleon", "Chameleon"),
                LevelMetadata(11, "wings", "Wings"),
                LevelMetadata(12, "love2", "Love"),
                LevelMetadata(13, "flag", "Flag"),
                LevelMetadata(14, "apple", "Apple"),
                LevelMetadata(15, "rainbow2", "Rainbow"),
                LevelMetadata(16, "dog", "Dog"),
                LevelMetadata(17, "ice_cream2", "Ice cream"),
                LevelMetadata(18, "easter", "Easter"),
                LevelMetadata(19, "hot_dog", "Hot dog"),
                LevelMetadata(20, "love", "Love"),
                LevelMetadata(21, "quidditch", "Quidditch"),
                LevelMetadata(22, "heart", "Heart"),
                LevelMetadata(23, "carrot", "Carrot"),
                LevelMetadata(24, "lilly", "Lilly"),
                LevelMetadata(25, "owl", "Owl"),
                LevelMetadata(26, "ice_cream", "Ice cream"),
                LevelMetadata(27, "unicorn", "Unicorn"),
                LevelMetadata(28, "thief", "Thief"),
                LevelMetadata(29, "fruits", "Fruits"),
                LevelMetadata(30, "genie", "Genie"),
                LevelMetadata(31, "fire", "Fire"),
                LevelMetadata(32, "key", "Key"),
                LevelMetadata(33, "ra", "Ra"),
                LevelMetadata(34, "magic", "Magic"),
                LevelMetadata(35, "ufo", "UFO"),
                LevelMetadata(36, "wild_one", "Wild one"),
                LevelMetadata(37, "mandala", "Mandala"),
                LevelMetadata(38, "bird_house", "Bird house"),
                LevelMetadata(39, "chichenitza", "Chichen Itza"),
                LevelMetadata(40, "man2", "Man"),
                LevelMetadata(41, "rose", "Rose"),
                LevelMetadata(42, "star", "Star"),
                LevelMetadata(43, "black_white", "Black & White"),
                LevelMetadata(44, "unicorn2", "Unicorn"),
                LevelMetadata(45, "zombie", "Zombie"),
                LevelMetadata(46, "message", "Message"),
                LevelMetadata(47, "tennis", "Tennis"),
                LevelMetadata(48, "idea", "Idea"),
                LevelMetadata(49, "poison", "Poison"),
                LevelMetadata(50, "pink3", "Pink"),
                LevelMetadata(51, "fish", "Fish"),
                LevelMetadata(52, "ball", "Ball"),
                LevelMetadata(53, "art", "Art"),
                LevelMetadata(54, "nature", "Nature"),
                LevelMetadata(55, "orchid ", "Orchid "),
                LevelMetadata(56, "coconut", "Coconut"),
                LevelMetadata(57, "sandwitch", "Sandwitch"),
                LevelMetadata(58, "space", "Space"),
                LevelMetadata(59, "baby", "Baby"),
                LevelMetadata(60, "alien", "Alien"),
                LevelMetadata(61, "liberty", "Liberty"),
                LevelMetadata(62, "mandala2", "Mandala"),
                LevelMetadata(63, "school", "School"),
                LevelMetadata(64, "kimono", "Kimono"),
                LevelMetadata(65, "totem", "Totem"),
                LevelMetadata(66, "flowers", "Flowers"),
                LevelMetadata(67, "hedgehog", "Hedgehog"),
                LevelMetadata(68, "egypt", "Egypt"),
                LevelMetadata(69, "saint", "Saint"),
                LevelMetadata(70, "house", "House"),
                LevelMetadata(71, "pink2", "Pink"),
                LevelMetadata(72, "rocket", "Rocket"),
                LevelMetadata(73, "man", "Man"),
                LevelMetadata(74, "crystal2", "Crystal"),
                LevelMetadata(75, "sea", "Sea"),
                LevelMetadata(76, "vespa", "Vespa"),
                LevelMetadata(77, "skateboard", "Skateboard"),
                LevelMetadata(78, "octopus", "Octopus"),
                LevelMetadata(79, "crane", "Crane"),
                LevelMetadata(80, "sleep", "Sleep"),
                LevelMetadata(81, "wizard", "Wizard"),
                LevelMetadata(82, "dino", "Dino"),
                LevelMetadata(83, "lazy", "Lazy"),
                LevelMetadata(84, "candle", "Candle"),
                LevelMetadata(85, "winter", "Winter"),
                LevelMetadata(86, "duck", "Duck"),
                LevelMetadata(87, "drums", "Drums"),
                LevelMetadata(88, "plate", "Plate"),
                LevelMetadata(89, "pilot", "Pilot"),
                LevelMetadata(90, "tulips", "Tulips"),
                LevelMetadata(91, "man3", "Man"),
                LevelMetadata(92, "colors2", "Colors"),
                LevelMetadata(93, "gift2", "Gift"),
                LevelMetadata(94, "succulent ", "Succulent "),
                LevelMetadata(95, "cup", "Cup"),
                LevelMetadata(96, "fish3", "Fish"),
                LevelMetadata(97, "gem", "Gem"),
                LevelMetadata(98, "pink", "Pink"),
                LevelMetadata(99, "chef", "Chef"),
                LevelMetadata(100, "yellow", "Yellow"),
                LevelMetadata(101, "banana", "Banana"),
                LevelMetadata(102, "dragon", "Dragon"),
                LevelMetadata(103, "gift", "Gift"),
                LevelMetadata(104, "cyan", "Cyan"),
                LevelMetadata(105, "tiger", "Tiger"),
                LevelMetadata(106, "reading", "Reading"),
                LevelMetadata(107, "dragon2", "Dragon"),
                LevelMetadata(108, "purple", "Purple"),
                LevelMetadata(109, "toast", "Toast"),
                LevelMetadata(110, "knitting", "Knitting"),
                LevelMetadata(111, "frog", "Frog"),
                LevelMetadata(112, "bird2", "Bird"),
                LevelMetadata(113, "telescope", "Telescope"),
                LevelMetadata(114, "dragon3", "Dragon"),
                LevelMetadata(115, "strawberry", "Strawberry"),
                LevelMetadata(116, "jellyfish", "Jellyfish"),
                LevelMetadata(117, "woman", "Woman"),
                LevelMetadata(118, "elephant", "Elephant"),
                LevelMetadata(119, "glass", "Glass"),
                LevelMetadata(120, "queen", "Queen"),
                LevelMetadata(121, "girl", "Girl"),
                LevelMetadata(122, "blonde", "Blonde"),
                LevelMetadata(123, "kangaroo", "Kangaroo"),
                LevelMetadata(124, "bag", "Bag"),
                LevelMetadata(125, "bat", "Bat"),
                LevelMetadata(126, "dog2", "Dog"),
                LevelMetadata(127, "lionfish", "Lionfish"),
                LevelMetadata(128, "fish2", "Fish"),
                LevelMetadata(129, "fruits2", "Fruits"),
                LevelMetadata(130, "lion", "Lion"),
                LevelMetadata(131, "pomegranate", "Pomegranate"),
                LevelMetadata(132, "flower", "Flower")
    )

    /**
     * Built with toMap, which keeps the last pair for a repeated key, so if two entries ever
     * shared an id the later one would win and the earlier could not be reached by id.
     */
    private val idMap: Map<String, LevelMetadata> = all.map { it.id to it }.toMap()

    /**
     * Same construction keyed by num; with nums 1 to 132, any number outside that range, such as 0
     * or 133, has no entry.
     */
    private val numMap: Map<Int, LevelMetadata> = all.map { it.num to it }.toMap()

    /**
     * Never returns null: a missing or unknown id resolves to the first level, so
     * get("no_such_id") yields Watermelon with num 1, and Progress.getNextLevel relies on this for
     * an id it reads back from storage.
     */
    fun get(id: String): LevelMetadata = idMap[id] ?: firstLevel()

    /**
     * Re-resolves the level through its id, so a level with an unknown id counts as the first
     * level and yields level 2. Returns null after the last level: 132 + 1 has no entry.
     */
    fun next(level: LevelMetadata): LevelMetadata? {
        // The argument is an Int, so the outer call binds to the private get(num) overload, which
        // can return null, while the inner call uses the String overload; for example, pomegranate
        // gives get("pomegranate").num = 131 and get(132) returns Flower.
        return get(get(level.id).num + 1)
    }

    /**
     * Takes the head of the list rather than looking up num 1, so it follows list order; first()
     * throws on an empty list, which cannot happen with this non-empty literal.
     */
    fun firstLevel(): LevelMetadata = all.first()

    /**
     * Returns null for any num without an entry; being private, it is reached only through next.
     */
    private fun get(num: Int): LevelMetadata? = numMap[num]
}
