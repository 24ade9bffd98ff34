-- Sorts the recognised cards into the configured areas. input.areas maps an area key (dealer,
-- previous, next, opposite, left1, left2, right1, right2, dealer_hand, bottom_card, *_show_card)
-- to a rect {x, y, w, h} relative to the image; a card belongs to the smallest area holding the
-- centre of its bounds, which are relative to the image too.
local AreaProcessor = {}

-- The areas where a seat's plays lie; the key is also the seat the host shows them under.
AreaProcessor.PLAY_AREAS = { "dealer", "previous", "next", "opposite", "left1", "left2", "right1", "right2" }
AreaProcessor.HAND_AREA = "dealer_hand"

function AreaProcessor.area_of(point, areas)
  local bounds = point.bounds
  if type(bounds) ~= "table" then
    return nil
  end
  local cx = (bounds.x or 0) + (bounds.w or 0) / 2
  local cy = (bounds.y or 0) + (bounds.h or 0) / 2
  local best, best_size
  for key, rect in pairs(areas) do
    if type(rect) == "table" and cx >= rect.x and cx <= rect.x + rect.w and cy >= rect.y and cy <= rect.y + rect.h then
      local size = rect.w * rect.h
      if best == nil or size < best_size or (size == best_size and key < best) then
        best, best_size = key, size
      end
    end
  end
  return best
end

-- Area key -> the sorted labels shown there in this frame.
function AreaProcessor.group(input)
  local areas = type(input.areas) == "table" and input.areas or {}
  local grouped = {}
  for _, point in ipairs(input.recognized_pts or {}) do
    local key = AreaProcessor.area_of(point, areas)
    local label = point.base_card or point.original_label or point.label
    if key and label then
      grouped[key] = grouped[key] or {}
      table.insert(grouped[key], label)
    end
  end
  for key, labels in pairs(grouped) do
    grouped[key] = Utils.sorted(labels)
  end
  return grouped
end

-- Whether this frame looked at the area: all of them, unless the frame names the ones it covered.
function AreaProcessor.observed(input, key)
  if input.observed_areas_all == true or type(input.observed_areas) ~= "table" then
    return true
  end
  return input.observed_areas[key] == true
end
