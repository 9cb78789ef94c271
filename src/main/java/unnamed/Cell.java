package unnamed;

/**
 * One row of an editor table: id is the shape or kind, number the angle, first and second the
 * width and height, third and fourth x and y, last the code and extra the mass.
 */
public class Cell {

    public int id;
    public int number;
    public int first;
    public int second;
    public int third;
    public int fourth;
    public int last;
    public int extra;

    public Cell(int id, int number, int first, int second, int third, int fourth, int last) {
        this.id = id;
        this.number = number;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.last = last;
    }

    public Cell(int id, int number, int first, int second, int extra) {
        this.id = id;
        this.number = number;
        this.first = first;
        this.second = second;
        this.extra = extra;
    }

    public Cell(int id, int third, int fourth, int last) {
        this.id = id;
        this.third = third;
        this.fourth = fourth;
        this.last = last;
    }
}
